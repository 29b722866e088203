/*
 * Builds Discord webhook JSON messages for successful redeems, failed redeems and manual tests,
 * and posts them asynchronously so the caller never waits on the network. Each public send method
 * checks config toggles and builds a base payload. It then adds either an embed with fields or a
 * plain markdown content string, and passes the result to send. send limits concurrent requests
 * with a semaphore, drops events when it is full, and warns about drops at most once a minute.
 * sendRequest retries once after two seconds on 429 or 5xx and releases the permit when the
 * request finally settles.
 */
package Zallero.mPromoCodes.webhook;

import Zallero.mPromoCodes.MPromoCodes;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import Zallero.mPromoCodes.redeem.RedeemFailReason;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.configuration.file.FileConfiguration;

public final class DiscordWebhookService {
    /**
     * Maximum number of webhook requests in flight at once; it is also the semaphore's permit
     * count and the value capacity reports.
     */
    private static final int QUEUE_CAPACITY = 8;
    /**
     * Length caps applied through sanitize to each embed field name and value in addField.
     */
    private static final int MAX_FIELD_NAME = 256;
    private static final int MAX_FIELD_VALUE = 1024;

    private final MPromoCodes plugin;
    private final HttpClient httpClient;
    /**
     * A permit is taken in send and returned when the request completes, fails, or turns out to
     * have an invalid URL; a retried request keeps its permit until its final outcome.
     */
    private final Semaphore inFlight = new Semaphore(QUEUE_CAPACITY);
    /**
     * Epoch milliseconds before which no further saturation warning is logged; it starts at zero,
     * so the first drop always warns.
     */
    private final AtomicLong nextDropWarningAt = new AtomicLong();

    public DiscordWebhookService(MPromoCodes plugin) {
        this.plugin = plugin;
        // Only connecting is capped here; the 10-second timeout set per request in send bounds the
        // whole exchange.
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(5))
                .build();
    }

    public void sendSuccess(WebhookRedeemData data) {
        // The master switch and the successful-redeem event toggle must both be true, and each
        // defaults to false.
        if (!isEnabled()) {
            return;
        }
        if (!isEventEnabled("successful-redeem")) {
            return;
        }

        JsonObject payload = createBasePayload();

        // Embeds are the default; without them the same data goes into one content string with
        // bold labels, leaving out the UUID and time.
        if (plugin.getConfig().getBoolean("discord-webhook.embed.enabled", true)) {
            JsonArray embeds = new JsonArray();
            JsonObject embed = createEmbed(
                    lang("webhook.success-title"),
                    parseColor(plugin.getConfig().getString("discord-webhook.embed.success-color", "#57F287"), 0x57F287)
            );

            addField(embed, lang("webhook.field-player"), data.playerName(), true);
            addField(embed, lang("webhook.field-uuid"), data.playerUuid().toString(), false);
            addField(embed, lang("webhook.field-code"), data.code(), true);
            addField(embed, lang("webhook.field-server"), data.serverName(), true);
            // A negative count is shown as the localized unlimited text instead of a number.
            addField(embed, lang("webhook.field-remaining"), formatRemainingUses(data.remainingUses()), true);
            addField(embed, lang("webhook.field-time"), data.timestamp().toString(), false);

            embeds.add(embed);
            payload.add("embeds", embeds);
        } else {
            // Values are sanitized with a 256-character cap, but localized labels are inserted as
            // they are.
            payload.addProperty("content",
                    "**" + lang("webhook.success-title") + "**\n" +
                            "**" + lang("webhook.field-player") + ":** " + sanitize(data.playerName(), 256) + "\n" +
                            "**" + lang("webhook.field-code") + ":** " + sanitize(data.code(), 256) + "\n" +
                            "**" + lang("webhook.field-server") + ":** " + sanitize(data.serverName(), 256) + "\n" +
                            "**" + lang("webhook.field-remaining") + ":** " + formatRemainingUses(data.remainingUses())
            );
        }

        send(payload);
    }

    public void sendFail(WebhookRedeemData data, RedeemFailReason failReason) {
        if (!isEnabled()) {
            return;
        }

        String eventPath = getEventPath(failReason);
        // Both the general failed-redeem toggle and the reason's own toggle must be on;
        // NOT_STARTED, CANCELLED and UNKNOWN map to failed-redeem itself, so only that one toggle
        // governs them.
        if (!isEventEnabled("failed-redeem")) {
            return;
        }
        if (!isEventEnabled(eventPath)) {
            return;
        }

        JsonObject payload = createBasePayload();

        if (plugin.getConfig().getBoolean("discord-webhook.embed.enabled", true)) {
            JsonArray embeds = new JsonArray();
            JsonObject embed = createEmbed(
                    lang("webhook.failed-title"),
                    parseColor(plugin.getConfig().getString("discord-webhook.embed.failed-color", "#ED4245"), 0xED4245)
            );

            addField(embed, lang("webhook.field-player"), data.playerName(), true);
            addField(embed, lang("webhook.field-uuid"), data.playerUuid().toString(), false);
            addField(embed, lang("webhook.field-code"), data.code(), true);
            addField(embed, lang("webhook.field-server"), data.serverName(), true);
            addField(embed, lang("webhook.field-reason"), formatReason(failReason), false);
            addField(embed, lang("webhook.field-time"), data.timestamp().toString(), false);

            embeds.add(embed);
            payload.add("embeds", embeds);
        } else {
            payload.addProperty("content",
                    "**" + lang("webhook.failed-title") + "**\n" +
                            "**" + lang("webhook.field-player") + ":** " + sanitize(data.playerName(), 256) + "\n" +
                            "**" + lang("webhook.field-code") + ":** " + sanitize(data.code(), 256) + "\n" +
                            "**" + lang("webhook.field-server") + ":** " + sanitize(data.serverName(), 256) + "\n" +
                            "**" + lang("webhook.field-reason") + ":** " + formatReason(failReason)
            );
        }

        send(payload);
    }

    public void sendTest(String senderName) {
        // Event toggles are ignored, so a test is sent whenever the master switch is on and a URL
        // is set.
        if (!isEnabled()) {
            return;
        }

        JsonObject payload = createBasePayload();

        if (plugin.getConfig().getBoolean("discord-webhook.embed.enabled", true)) {
            JsonArray embeds = new JsonArray();
            JsonObject embed = createEmbed(
                    lang("webhook.test-title"),
                    parseColor(plugin.getConfig().getString("discord-webhook.embed.success-color", "#57F287"), 0x57F287)
            );

            addField(embed, lang("webhook.field-sent-by"), senderName, true);
            addField(embed, lang("webhook.field-plugin"), "MPromoCodes", true);
            addField(embed, lang("webhook.field-status"), lang("webhook.test-status"), false);

            embeds.add(embed);
            payload.add("embeds", embeds);
        } else {
            payload.addProperty("content",
                    "**" + lang("webhook.test-title") + "**\n" +
                            "**" + lang("webhook.field-sent-by") + ":** " + sanitize(senderName, 256) + "\n" +
                            "**" + lang("webhook.field-status") + ":** " + lang("webhook.test-status")
            );
        }

        send(payload);
    }

    private void send(JsonObject payload) {
        FileConfiguration config = plugin.getConfig();
        String url = config.getString("discord-webhook.url", "");
        boolean logErrors = config.getBoolean("discord-webhook.security.log-webhook-errors", true);

        // A missing or blank URL drops the event before a permit is taken, so nothing has to be
        // released.
        if (url == null || url.isBlank()) {
            return;
        }

        // tryAcquire does not block: once all eight permits are held, the event is dropped instead
        // of queued.
        if (!inFlight.tryAcquire()) {
            long now = System.currentTimeMillis();
            long nextWarning = nextDropWarningAt.get();
            // compareAndSet lets only one thread log per 60-second window; drops at t=0 s and t=30
            // s log once, and a drop at t=61 s logs again.
            if (now >= nextWarning && nextDropWarningAt.compareAndSet(nextWarning, now + 60_000L)) {
                logError("Discord webhook queue is saturated; dropping events for server safety.", logErrors);
            }
            return;
        }

        HttpRequest request;
        try {
            request = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .timeout(Duration.ofSeconds(10))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(payload.toString(), StandardCharsets.UTF_8))
                    .build();
        } catch (IllegalArgumentException exception) {
            // No request was started that would return this permit later, so it is released here.
            inFlight.release();
            logError("Invalid Discord webhook URL.", logErrors);
            return;
        }

        sendRequest(request, logErrors, 0);
    }

    private void sendRequest(HttpRequest request, boolean logErrors, int attempt) {
        httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString()).thenAccept(response -> {
            int status = response.statusCode();

            // Only the first attempt is retried: a 503 schedules attempt 1 two seconds later, and
            // a second 503 is logged and frees the permit. Returning early keeps the permit held
            // during the delay.
            if ((status == 429 || status >= 500) && attempt == 0) {
                CompletableFuture.delayedExecutor(2, TimeUnit.SECONDS)
                        .execute(() -> sendRequest(request, logErrors, 1));
                return;
            }

            // A final non-2xx status is logged only; the event is not resent.
            if (status < 200 || status >= 300) {
                logError("Discord webhook failed with status code: " + status, logErrors);
            }

            inFlight.release();
        }).exceptionally(error -> {
            logError("Discord webhook error: " + error.getMessage(), logErrors);
            inFlight.release();
            return null;
        });
    }

    /**
     * The username is capped at 80 characters, and the avatar URL is passed through unsanitized.
     */
    private JsonObject createBasePayload() {
        FileConfiguration config = plugin.getConfig();
        JsonObject payload = new JsonObject();

        String username = config.getString("discord-webhook.username", "MPromoCodes");
        String avatarUrl = config.getString("discord-webhook.avatar-url", "");

        if (username != null && !username.isBlank()) {
            payload.addProperty("username", sanitize(username, 80));
        }

        if (avatarUrl != null && !avatarUrl.isBlank()) {
            payload.addProperty("avatar_url", avatarUrl);
        }

        if (config.getBoolean("discord-webhook.security.disable-mentions", true)) {
            JsonObject allowedMentions = new JsonObject();
            // An empty parse list in allowed_mentions tells Discord not to turn any mention text
            // into a ping.
            allowedMentions.add("parse", new JsonArray());
            payload.add("allowed_mentions", allowedMentions);
        }

        return payload;
    }

    /**
     * The timestamp added here is the build time, not the redeem time; the empty fields array is
     * what addField appends to.
     */
    private JsonObject createEmbed(String title, int color) {
        JsonObject embed = new JsonObject();
        embed.addProperty("title", sanitize(title, 256));
        embed.addProperty("color", color);

        String footerText = plugin.getConfig().getString("discord-webhook.embed.footer", "MPromoCodes");
        if (footerText != null && !footerText.isBlank()) {
            JsonObject footer = new JsonObject();
            footer.addProperty("text", sanitize(footerText, 2048));
            embed.add("footer", footer);
        }

        if (plugin.getConfig().getBoolean("discord-webhook.embed.timestamp", true)) {
            embed.addProperty("timestamp", Instant.now().toString());
        }

        embed.add("fields", new JsonArray());
        return embed;
    }

    private void addField(JsonObject embed, String name, String value, boolean inline) {
        // The embed must come from createEmbed; without a fields array this is null and adding the
        // field throws.
        JsonArray fields = embed.getAsJsonArray("fields");

        JsonObject field = new JsonObject();
        field.addProperty("name", sanitize(name, MAX_FIELD_NAME));
        field.addProperty("value", sanitize(value, MAX_FIELD_VALUE));
        field.addProperty("inline", inline);

        fields.add(field);
    }

    /**
     * Null or blank input becomes the localized not-available text.
     */
    private String sanitize(String value, int maxLength) {
        if (value == null || value.isBlank()) {
            return lang("webhook.not-available");
        }

        String zeroWidthSpace = "\u200B";
        // A zero-width space after @ keeps Discord from reading @everyone or @here as mass
        // mentions. The replacement lengthens the string before the length check.
        String sanitized = value
                .replace("@everyone", "@" + zeroWidthSpace + "everyone")
                .replace("@here", "@" + zeroWidthSpace + "here");

        // With maxLength 256, a 300-character value becomes its first 253 characters plus "...",
        // exactly 256 characters.
        if (sanitized.length() > maxLength) {
            return sanitized.substring(0, Math.max(0, maxLength - 3)) + "...";
        }

        return sanitized;
    }

    private boolean isEnabled() {
        return plugin.getConfig().getBoolean("discord-webhook.enabled", false);
    }

    private boolean isEventEnabled(String path) {
        return plugin.getConfig().getBoolean("discord-webhook.events." + path, false);
    }

    /**
     * Chooses the per-reason toggle key under discord-webhook.events; reasons without their own
     * toggle fall back to failed-redeem.
     */
    private String getEventPath(RedeemFailReason reason) {
        return switch (reason) {
            case INVALID_CODE -> "invalid-code";
            case EXPIRED_CODE -> "expired-code";
            case ALREADY_USED -> "already-used";
            case NO_PERMISSION -> "no-permission";
            case GLOBAL_LIMIT_REACHED -> "global-limit-reached";
            case CONDITIONS_NOT_MET -> "conditions-not-met";
            case NOT_STARTED, CANCELLED, UNKNOWN -> "failed-redeem";
        };
    }

    /**
     * Unlike getEventPath, every reason has its own localization key under webhook.reasons.
     */
    private String formatReason(RedeemFailReason reason) {
        String key = switch (reason) {
            case INVALID_CODE -> "invalid-code";
            case EXPIRED_CODE -> "expired-code";
            case ALREADY_USED -> "already-used";
            case NO_PERMISSION -> "no-permission";
            case GLOBAL_LIMIT_REACHED -> "global-limit-reached";
            case CONDITIONS_NOT_MET -> "conditions-not-met";
            case NOT_STARTED -> "not-started";
            case CANCELLED -> "cancelled";
            case UNKNOWN -> "unknown";
        };
        return lang("webhook.reasons." + key);
    }

    private String formatRemainingUses(int remainingUses) {
        if (remainingUses < 0) {
            return lang("webhook.unlimited");
        }
        return String.valueOf(remainingUses);
    }

    /**
     * "#FFAA00" parses to 0xFFAA00, and every '#' is stripped first. Non-hex text, or a value
     * above the int range such as "FFFFFFFF", throws and returns the fallback.
     */
    private int parseColor(String hex, int fallback) {
        if (hex == null || hex.isBlank()) {
            return fallback;
        }

        try {
            return Integer.parseInt(hex.replace("#", ""), 16);
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }

    private void logError(String message, boolean logErrors) {
        if (logErrors) {
            plugin.getLogger().warning(message);
        }
    }

    /**
     * Reports only the master switch; the URL is checked later, in send.
     */
    public boolean isConfiguredAndEnabled() {
        return isEnabled();
    }

    /**
     * Counts permits currently held, including ones kept while a retry waits.
     */
    public int inFlightCount() {
        return QUEUE_CAPACITY - inFlight.availablePermits();
    }

    public int capacity() {
        return QUEUE_CAPACITY;
    }

    /**
     * Every label and placeholder text is resolved through the plugin's localization with a null
     * first argument.
     */
    private String lang(String path) {
        return plugin.getLocalization().text(null, path);
    }
}
