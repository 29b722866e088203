/*
 * Parses absolute times in dd/MM/yyyy HH:mm in the system time zone, and durations such as 1d 2h;
 * both parsers return -1 for invalid input. The formatters turn milliseconds back into text.
 * FORMAT serves both parsing and formatting, so output from formatDateTime parses back with
 * parseExpiryMillis.
 */
package Zallero.mPromoCodes.util;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TimeUtil {
    /**
     * STRICT resolving rejects impossible dates, such as a 31st day in February, instead of
     * adjusting them.
     */
    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("dd/MM/uuuu HH:mm", Locale.ROOT)
            .withResolverStyle(ResolverStyle.STRICT);
    private static final Pattern DURATION_PART =
            Pattern.compile("(\\d+)\\s*([smhd])", Pattern.CASE_INSENSITIVE);

    private TimeUtil() {}

    public static long parseExpiryMillis(String input) {
        if (input == null) {
            return -1L;
        }
        String s = input.trim();
        if (s.isEmpty()) {
            return -1L;
        }
        try {
            LocalDateTime ldt = LocalDateTime.parse(s, FORMAT);
            // The local time is read in the server's default zone, so the same text can give
            // different instants on servers in different zones.
            return ldt.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        } catch (DateTimeParseException ex) {
            return -1L;
        }
    }

    /**
     * Accepts one or more number-and-unit pairs (s, m, h or d, in any case) with only whitespace
     * between them. For example, "1h 30m" gives 3600000 + 1800000 = 5400000. Stray text, a number
     * without a unit, overflow or a zero total all give -1.
     */
    public static long parseDurationMillis(String input) {
        if (input == null) {
            return -1L;
        }
        String s = input.trim();
        if (s.isEmpty()) {
            return -1L;
        }
        Matcher matcher = DURATION_PART.matcher(s);
        long total = 0L;
        int end = 0;
        boolean found = false;
        while (matcher.find()) {
            // Text between the previous match and this one must be blank, so "1h x 2m" fails at
            // the x.
            if (!s.substring(end, matcher.start()).trim().isEmpty()) {
                return -1L;
            }
            long amount;
            try {
                // Digits too large for a long land here and give -1.
                amount = Long.parseLong(matcher.group(1));
            } catch (NumberFormatException ex) {
                return -1L;
            }
            char unit = Character.toLowerCase(matcher.group(2).charAt(0));
            long unitMillis = switch (unit) {
                case 's' -> 1_000L;
                case 'm' -> 60_000L;
                case 'h' -> 3_600_000L;
                case 'd' -> 86_400_000L;
                // The regex only captures s, m, h or d, so this branch is not reached.
                default -> -1L;
            };
            if (unitMillis < 0L) {
                return -1L;
            }
            try {
                total = Math.addExact(total, Math.multiplyExact(amount, unitMillis));
            } catch (ArithmeticException overflow) {
                return -1L;
            }
            found = true;
            end = matcher.end();
        }
        if (!found) {
            return -1L;
        }
        // Trailing text fails the whole input, so "5m abc" gives -1; "10" alone never matches and
        // fails on found instead.
        if (!s.substring(end).trim().isEmpty()) {
            return -1L;
        }
        // A zero sum such as "0s" also gives -1.
        return total > 0L ? total : -1L;
    }

    public static String formatDuration(long millis) {
        if (millis <= 0L) {
            return "0s";
        }
        // Rounds up to whole seconds, so 1500 ms shows as 2s, and 90061000 ms shows as 1d 1h 1m
        // 1s.
        long totalSeconds = Math.ceilDiv(millis, 1_000L);
        long days = totalSeconds / 86_400L;
        totalSeconds %= 86_400L;
        long hours = totalSeconds / 3_600L;
        totalSeconds %= 3_600L;
        long minutes = totalSeconds / 60L;
        long seconds = totalSeconds % 60L;
        List<String> parts = new ArrayList<>();
        if (days > 0L) parts.add(days + "d");
        if (hours > 0L) parts.add(hours + "h");
        if (minutes > 0L) parts.add(minutes + "m");
        // Zero-valued units are skipped, so 3605000 ms shows as 1h 5s, and seconds are shown only
        // when nothing else was.
        if (seconds > 0L || parts.isEmpty()) parts.add(seconds + "s");
        return String.join(" ", parts);
    }

    public static String normalizeDurationInput(String input) {
        if (input == null) {
            return "";
        }
        // Strips spaces only, not tabs, and lower-cases the result, so "1H 30M" becomes "1h30m".
        return input.replace(" ", "").toLowerCase(Locale.ROOT);
    }

    public static String formatDateTime(long millis) {
        // Zero or a negative value is treated as no time set.
        if (millis <= 0L) {
            return "Unknown";
        }
        return Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDateTime().format(FORMAT);
    }
}
