/*
 * Turns the codes section supplied by the codes file manager into validated promo code definitions
 * and answers lookups against the last accepted set. Both reload and validate run the same parse
 * while holding the file manager's monitor. The parse checks each entry in full and gathers its
 * messages into a list for that code. Any entry with a message is left out, so one bad code does
 * not stop the others from loading. reload then publishes the map and the case-insensitivity flag
 * together in one volatile snapshot, which find, all and isCaseInsensitive read without locking.
 */
package Zallero.mPromoCodes.config;

import Zallero.mPromoCodes.MPromoCodes;
import Zallero.mPromoCodes.domain.ConditionDefinition;
import Zallero.mPromoCodes.domain.PromoCodeDefinition;
import Zallero.mPromoCodes.domain.RequiredItem;
import Zallero.mPromoCodes.domain.StatisticRequirement;
import Zallero.mPromoCodes.domain.TitleDefinition;
import Zallero.mPromoCodes.util.TimeUtil;

import io.papermc.paper.registry.RegistryAccess;
import io.papermc.paper.registry.RegistryKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Statistic;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.EntityType;

/**
 * Parses and validates the complete {@code codes.yml} document into an
 * immutable snapshot of the valid promo code definitions.
 */
public final class PromoCodeRegistry {

    /**
     * Upper bound for any parsed duration: 3650 days is 315,360,000,000 ms. parseDuration rejects
     * a result even one millisecond above it.
     */
    private static final long MAX_DURATION_MILLIS = TimeUnit.DAYS.toMillis(3650L);

    /**
     * Outcome of one parse. loadedCodes is the size of the accepted map, rejectedCodes counts
     * skipped entries, and errors holds every message, each prefixed with its code id.
     */
    public record ReloadReport(int loadedCodes, int rejectedCodes, List<String> errors) {
        public ReloadReport {
            // Copying here means the report cannot change after it is built, even if the caller's
            // list does.
            errors = List.copyOf(errors);
        }

        public boolean successful() {
            // Success only means no entry was rejected; a run that loads zero codes from an empty
            // section still counts as successful.
            return rejectedCodes == 0;
        }
    }

    /**
     * Full parse result, report included, so validate can return the report without publishing the
     * map.
     */
    private record ParsedSnapshot(Map<String, PromoCodeDefinition> definitions,
                                  boolean caseInsensitive,
                                  ReloadReport report) {}

    /**
     * Keeps the map and the flag in one object, so a reader never pairs keys built under one case
     * rule with lookups made under the other.
     */
    private record RuntimeSnapshot(Map<String, PromoCodeDefinition> definitions,
                                   boolean caseInsensitive) {}

    private final MPromoCodes plugin;
    /**
     * Until the first reload this is an empty map, so every find returns empty and all returns an
     * empty list.
     */
    private volatile RuntimeSnapshot runtimeSnapshot =
            new RuntimeSnapshot(Map.of(), true);

    public PromoCodeRegistry(MPromoCodes plugin) {
        this.plugin = plugin;
    }

    /**
     * Validates every entry and replaces the runtime snapshot with the valid
     * definitions; rejected entries are logged.
     */
    public ReloadReport reload() {
        ParsedSnapshot snapshot = parseSnapshot();
        // A single volatile write swaps in both the map and the flag. A reader sees either the
        // whole old set or the whole new one, never a mix.
        runtimeSnapshot = new RuntimeSnapshot(snapshot.definitions(), snapshot.caseInsensitive());

        ReloadReport report = snapshot.report();
        // Only entries that produced messages are logged as rejected, and each message goes on its
        // own line.
        if (!report.errors().isEmpty()) {
            plugin.getLogger().severe("[MPromoCodes] Rejected " + report.rejectedCodes()
                    + " invalid promo code definition(s):");
            report.errors().forEach(error -> plugin.getLogger().severe(" - " + error));
        }
        plugin.getLogger().info("[MPromoCodes] Loaded " + report.loadedCodes()
                + " validated promo code(s).");
        return report;
    }

    /** Validates the configured codes without touching runtime state. */
    public ReloadReport validate() {
        // Runs the full parse but discards the definitions, so a configuration can be checked
        // while the live codes stay in use.
        return parseSnapshot().report();
    }

    private ParsedSnapshot parseSnapshot() {
        // Holds the codes file manager's monitor for the whole parse, so any code that locks that
        // same object cannot run at the same time.
        synchronized (plugin.getCodesFileManager()) {
            return parseSnapshotLocked();
        }
    }

    private ParsedSnapshot parseSnapshotLocked() {
        // The flag is read once per parse, so the keys stored in the map and the flag saved beside
        // them always agree.
        boolean newCaseInsensitive = plugin.getConfig().getBoolean("settings.case-insensitive-codes", true);
        ConfigurationSection root = plugin.getCodesFileManager().getCodesSection();
        Map<String, PromoCodeDefinition> parsed = new LinkedHashMap<>();
        List<String> errors = new ArrayList<>();
        int rejected = 0;

        if (root != null) {
            // Top-level keys are visited in file order, and the LinkedHashMap keeps that order for
            // all().
            for (String id : root.getKeys(false)) {
                ConfigurationSection section = root.getConfigurationSection(id);
                List<String> codeErrors = new ArrayList<>();
                // Each code gets its own error list, so the checks below only see this entry's
                // problems.
                PromoCodeDefinition definition = parseDefinition(id, section, codeErrors);
                String lookupKey = lookupKey(id, newCaseInsensitive);
                // Only an accepted entry occupies a key. For example, with case-insensitive
                // matching, Summer and SUMMER both map to summer, and the second is rejected while
                // the first stays. If the first had been rejected, the second would load.
                if (parsed.containsKey(lookupKey)) {
                    codeErrors.add("duplicates another code when case-insensitive matching is enabled");
                }
                // parseDefinition returns null only after recording an error, so both tests
                // normally agree. The null check keeps a null out of the map.
                if (!codeErrors.isEmpty() || definition == null) {
                    rejected++;
                    for (String error : codeErrors) {
                        errors.add(id + ": " + error);
                    }
                    continue;
                }
                parsed.put(lookupKey, definition);
            }
        }

        // The map is wrapped read-only before it is shared through the snapshot and the report
        // count.
        Map<String, PromoCodeDefinition> definitions = Collections.unmodifiableMap(parsed);
        ReloadReport report = new ReloadReport(definitions.size(), rejected, errors);
        return new ParsedSnapshot(definitions, newCaseInsensitive, report);
    }

    public Optional<PromoCodeDefinition> find(String input) {
        if (input == null) {
            return Optional.empty();
        }
        // The volatile field is read once into a local variable, so the map and the flag come from
        // the same snapshot even if a reload happens during the call.
        RuntimeSnapshot snapshot = runtimeSnapshot;
        // Input gets the same normalisation as the stored keys, so " Summer " finds the entry
        // stored as summer when matching is case-insensitive.
        return Optional.ofNullable(snapshot.definitions().get(lookupKey(input, snapshot.caseInsensitive())));
    }

    public List<PromoCodeDefinition> all() {
        // Returns a copy in file order. Later reloads do not change a list that has already been
        // returned.
        return List.copyOf(runtimeSnapshot.definitions().values());
    }

    public boolean isCaseInsensitive() {
        return runtimeSnapshot.caseInsensitive();
    }

    /**
     * Runs every check even after the first failure, so the report lists all problems of an entry
     * at once, and returns null if any were found.
     */
    private PromoCodeDefinition parseDefinition(String id, ConfigurationSection section, List<String> errors) {
        if (section == null) {
            errors.add("must be a YAML section");
            return null;
        }

        // The minimum is forced to at least 1 and the maximum to at least the minimum. With both
        // settings at 0, for example, ids must be exactly 1 character long.
        int minLength = Math.max(1, plugin.getConfig().getInt("settings.min-code-length", 2));
        int maxLength = Math.max(minLength, plugin.getConfig().getInt("settings.max-code-length", 32));
        if (id.length() < minLength || id.length() > maxLength) {
            errors.add("length must be between " + minLength + " and " + maxLength);
        }
        // This pattern excludes spaces and dots, so a valid id is left unchanged when lookupKey
        // trims it.
        if (!id.matches("[A-Za-z0-9_-]+")) {
            errors.add("name may contain only letters, numbers, underscore and dash");
        }

        boolean once = section.getBoolean("once-per-player", true);
        // When the key is absent the limit is -1, meaning no limit. When it is present,
        // readInteger returns Integer.MIN_VALUE if the value is not an integer.
        int playerLimit = section.contains("per-player-use-limit", true)
                ? readInteger(section, "per-player-use-limit", errors) : -1;
        // A non-integer value has already recorded its own error, so it is reset to -1 instead of
        // adding a second message. Valid values are -1 or 1 and above.
        if (playerLimit == Integer.MIN_VALUE) {
            playerLimit = -1;
        } else if (playerLimit == 0 || playerLimit < -1) {
            errors.add("per-player-use-limit must be -1 or greater than zero");
        }

        // Unlike the per-player limit, zero is accepted here; only values below -1 are refused.
        int globalLimit = readInteger(section, "global-use", -1, errors);
        if (globalLimit < -1) {
            errors.add("global-use must be -1 or zero/greater");
        }

        // A blank or missing value yields -1, which marks the setting as unset.
        long cooldown = parseDuration(section.getString("cooldown", ""), "cooldown", errors);
        long startsAt = parseDate(section.getString("start-date", ""), "start-date", errors);
        long expiresAt = parseDate(section.getString("expiry-date", ""), "expiry-date", errors);
        // The dates are only compared when both are set, and equal times are refused.
        if (startsAt > 0L && expiresAt > 0L && startsAt >= expiresAt) {
            errors.add("start-date must be before expiry-date");
        }

        // With no title section the title is disabled, has empty text, and uses the 20/60/20
        // timing defaults. Timing values in a title section must not be negative.
        ConfigurationSection title = section.getConfigurationSection("title");
        TitleDefinition titleDefinition = new TitleDefinition(
                title != null && title.getBoolean("enabled", false),
                title == null ? "" : title.getString("main", ""),
                title == null ? "" : title.getString("sub", ""),
                title == null ? 20 : nonNegativeInteger(title, "fade-in", 20, errors),
                title == null ? 60 : nonNegativeInteger(title, "stay", 60, errors),
                title == null ? 20 : nonNegativeInteger(title, "fade-out", 20, errors));

        // The rewards and conditions are parsed into this code's error list, so their failures
        // also reject the entry.
        List<String> rewards = parseRewards(section.getStringList("commands"), errors);
        ConditionDefinition conditions = parseConditions(section.getConfigurationSection("conditions"), errors);
        Map<String, String> conditionMessages = parseConditionMessages(section.getConfigurationSection("condition-messages"));

        // This list belongs to this code alone, so any message recorded so far, including title or
        // reward errors, stops the build.
        if (!errors.isEmpty()) {
            return null;
        }

        // enabled and permission-required are read without checks; they default to true and an
        // empty string.
        return new PromoCodeDefinition(
                id,
                section.getBoolean("enabled", true),
                once,
                playerLimit,
                globalLimit,
                cooldown,
                section.getString("permission-required", ""),
                startsAt,
                expiresAt,
                titleDefinition,
                rewards,
                conditions,
                conditionMessages
        );
    }

    /**
     * A missing conditions section yields the shared NONE value and adds no errors.
     */
    private ConditionDefinition parseConditions(ConfigurationSection section, List<String> errors) {
        if (section == null) {
            return ConditionDefinition.NONE;
        }

        // A LinkedHashSet removes repeats, so world and worlds may name the same world. Names are
        // compared in lower case.
        Set<String> worlds = new LinkedHashSet<>();
        String singleWorld = readString(section, "world");
        if (!singleWorld.isBlank()) {
            worlds.add(singleWorld.toLowerCase(Locale.ROOT));
        }
        // Blank list items are skipped silently, not reported.
        section.getStringList("worlds").stream()
                .filter(value -> value != null && !value.isBlank())
                .map(value -> value.trim().toLowerCase(Locale.ROOT))
                .forEach(worlds::add);

        // A present but invalid duration is reported and becomes null, so validateRange skips it.
        Long minPlaytime = optionalDuration(section, "min-playtime", errors);
        Long maxPlaytime = optionalDuration(section, "max-playtime", errors);
        validateRange("playtime", minPlaytime, maxPlaytime, errors);

        // 36 is the largest allowed value for the number of free slots.
        Integer inventorySpace = optionalInteger(section, "inventory-space", errors);
        if (inventorySpace != null && (inventorySpace < 0 || inventorySpace > 36)) {
            errors.add("conditions.inventory-space must be between 0 and 36");
        }

        // Matched by upper-cased enum name, so survival selects SURVIVAL.
        GameMode gameMode = optionalEnum(section, "gamemode", GameMode.class, errors);

        Integer levelMin = optionalInteger(section, "level-min", errors);
        Integer levelMax = optionalInteger(section, "level-max", errors);
        validateNonNegative("conditions.level-min", levelMin, errors);
        validateNonNegative("conditions.level-max", levelMax, errors);
        validateRange("level", levelMin, levelMax, errors);

        Integer xpMin = optionalInteger(section, "xp-min", errors);
        Integer xpMax = optionalInteger(section, "xp-max", errors);
        validateNonNegative("conditions.xp-min", xpMin, errors);
        validateNonNegative("conditions.xp-max", xpMax, errors);
        validateRange("xp", xpMin, xpMax, errors);

        // Health bounds are decimals, so they use the Double reader; the Number-based checks below
        // handle both kinds.
        Double healthMin = optionalDouble(section, "health-min", errors);
        Double healthMax = optionalDouble(section, "health-max", errors);
        validateNonNegative("conditions.health-min", healthMin, errors);
        validateNonNegative("conditions.health-max", healthMax, errors);
        validateRange("health", healthMin, healthMax, errors);

        // Both food bounds are limited to 0 to 20, then checked as a pair.
        Integer foodMin = optionalInteger(section, "food-min", errors);
        Integer foodMax = optionalInteger(section, "food-max", errors);
        if (foodMin != null && (foodMin < 0 || foodMin > 20)) {
            errors.add("conditions.food-min must be between 0 and 20");
        }
        if (foodMax != null && (foodMax < 0 || foodMax > 20)) {
            errors.add("conditions.food-max must be between 0 and 20");
        }
        validateRange("food", foodMin, foodMax, errors);

        // A key that cannot be parsed has already been reported and returns null, so the registry
        // check runs only for well-formed keys.
        NamespacedKey biome = optionalNamespacedKey(section, "biome", errors);
        // Looks the key up in Paper's biome registry, so a typo such as minecraft:plainz is caught
        // when the file loads.
        if (biome != null && RegistryAccess.registryAccess()
                .getRegistry(RegistryKey.BIOME)
                .get(biome) == null) {
            errors.add("conditions.biome does not exist: " + biome);
        }

        // No sign check here, so negative heights are accepted as long as the minimum does not
        // exceed the maximum.
        Integer yMin = optionalInteger(section, "y-min", errors);
        Integer yMax = optionalInteger(section, "y-max", errors);
        validateRange("Y level", yMin, yMax, errors);

        Material holdingItem = optionalMaterial(section, "holding-item", errors);
        RequiredItem requiredItem = parseRequiredItem(section.getConfigurationSection("has-item"), errors);
        // The advancement key is checked for syntax only, not against any registry.
        NamespacedKey advancement = optionalNamespacedKey(section, "advancement", errors);
        StatisticRequirement statistic = parseStatistic(section.getConfigurationSection("statistic"), errors);

        return new ConditionDefinition(
                readString(section, "permission"), worlds, minPlaytime, maxPlaytime, inventorySpace, gameMode,
                levelMin, levelMax, xpMin, xpMax, healthMin, healthMax, foodMin, foodMax, biome, yMin, yMax,
                holdingItem, requiredItem, advancement, statistic);
    }

    /**
     * An absent section means no item is required. A present section must name both a material
     * other than air and an amount of at least 1.
     */
    private RequiredItem parseRequiredItem(ConfigurationSection section, List<String> errors) {
        if (section == null) return null;
        Material material = optionalMaterial(section, "material", errors);
        Integer amount = optionalInteger(section, "amount", errors);
        if (material == null || amount == null) {
            errors.add("conditions.has-item requires material and amount");
            return null;
        }
        if (amount < 1) {
            errors.add("conditions.has-item.amount must be greater than zero");
            return null;
        }
        return new RequiredItem(material, amount);
    }

    /**
     * Type and min are required, max is optional. The extra key needed depends on the statistic's
     * kind.
     */
    private StatisticRequirement parseStatistic(ConfigurationSection section, List<String> errors) {
        if (section == null) return null;
        Statistic statistic = optionalEnum(section, "type", Statistic.class, errors);
        Integer minimum = optionalInteger(section, "min", errors);
        Integer maximum = optionalInteger(section, "max", errors);
        if (statistic == null || minimum == null) {
            errors.add("conditions.statistic requires type and min");
            return null;
        }
        // Reads as min below 0, or (max set and max below min). For example, min 5 with max 3 is
        // refused, while min 5 with no max passes.
        if (minimum < 0 || maximum != null && maximum < minimum) {
            errors.add("conditions.statistic requires 0 <= min <= max");
            return null;
        }

        Material material = null;
        EntityType entityType = null;
        // ITEM and BLOCK statistics need a material and ENTITY statistics need an entity type. Any
        // other kind ignores both keys and leaves them null.
        if (statistic.getType() == Statistic.Type.ITEM || statistic.getType() == Statistic.Type.BLOCK) {
            material = optionalMaterial(section, "material", errors);
            if (material == null) {
                errors.add("conditions.statistic.material is required for " + statistic);
                return null;
            }
        } else if (statistic.getType() == Statistic.Type.ENTITY) {
            entityType = optionalEnum(section, "entity-type", EntityType.class, errors);
            if (entityType == null) {
                errors.add("conditions.statistic.entity-type is required for " + statistic);
                return null;
            }
        }
        return new StatisticRequirement(statistic, material, entityType, minimum, maximum);
    }

    /**
     * Messages are copied by key with no validation and never add errors; blank values are
     * dropped.
     */
    private Map<String, String> parseConditionMessages(ConfigurationSection section) {
        if (section == null) {
            return Map.of();
        }
        Map<String, String> messages = new LinkedHashMap<>();
        for (String key : section.getKeys(false)) {
            String value = section.getString(key, "");
            if (!value.isBlank()) {
                messages.put(key, value);
            }
        }
        return messages;
    }

    /**
     * Each entry must be non-blank and at most 2048 characters after trimming. A list of more than
     * 100 entries is reported but still checked entry by entry.
     */
    private List<String> parseRewards(List<String> configuredRewards, List<String> errors) {
        if (configuredRewards == null || configuredRewards.isEmpty()) {
            errors.add("commands must contain at least one reward");
            return List.of();
        }
        if (configuredRewards.size() > 100) {
            errors.add("commands may contain at most 100 rewards");
        }

        List<String> rewards = new ArrayList<>();
        for (int index = 0; index < configuredRewards.size(); index++) {
            String reward = configuredRewards.get(index);
            if (reward == null || reward.isBlank()) {
                errors.add("commands[" + index + "] cannot be blank");
                continue;
            }
            // Trimmed text is what gets stored, with any type prefix left in place.
            String normalized = reward.trim();
            if (normalized.length() > 2048) {
                errors.add("commands[" + index + "] exceeds 2048 characters");
                continue;
            }
            // Only the text before the first colon is considered as a type prefix.
            int separator = normalized.indexOf(':');
            String prefix = separator < 0 ? "" : normalized.substring(0, separator).trim();
            // The prefixes console, player and message are matched ignoring case. Any other
            // prefix, such as give in give:x, counts as part of a plain reward body.
            boolean typedReward = prefix.equalsIgnoreCase("console")
                    || prefix.equalsIgnoreCase("player")
                    || prefix.equalsIgnoreCase("message");
            // For a typed reward the body is the text after the colon, so "console: " is rejected
            // as empty. An untyped reward uses the whole text as its body.
            String body = typedReward ? normalized.substring(separator + 1).trim() : normalized;
            if (body.isBlank()) {
                errors.add("commands[" + index + "] has an empty reward body");
                continue;
            }
            rewards.add(normalized);
        }
        if (rewards.isEmpty() && errors.stream().noneMatch(error -> error.startsWith("commands"))) {
            errors.add("commands must contain at least one reward");
        }
        // The accepted rewards are returned as an unmodifiable copy.
        return List.copyOf(rewards);
    }

    /**
     * Used both when storing and when looking up, so both sides normalise input in the same way.
     */
    private String lookupKey(String value, boolean insensitive) {
        String trimmed = value.trim();
        return insensitive ? trimmed.toLowerCase(Locale.ROOT) : trimmed;
    }

    /**
     * Returns -1 for blank input, meaning unset. Any non-positive result from TimeUtil is treated
     * as invalid.
     */
    private long parseDuration(String raw, String path, List<String> errors) {
        if (raw == null || raw.isBlank()) {
            return -1L;
        }
        long value = TimeUtil.parseDurationMillis(raw);
        if (value <= 0L) {
            errors.add(path + " has invalid duration: " + raw);
            return -1L;
        }
        if (value > MAX_DURATION_MILLIS) {
            errors.add(path + " cannot exceed 3650 days");
            return -1L;
        }
        return value;
    }

    /**
     * A blank value means no date and returns -1. A non-positive parse result is reported as
     * invalid.
     */
    private long parseDate(String raw, String path, List<String> errors) {
        if (raw == null || raw.isBlank()) {
            return -1L;
        }
        long value = TimeUtil.parseExpiryMillis(raw);
        if (value <= 0L) {
            errors.add(path + " must use dd/MM/yyyy HH:mm: " + raw);
            return -1L;
        }
        return value;
    }

    /**
     * An absent key gives null. A present but blank key also gives null without an error, because
     * parseDuration returns -1 for it.
     */
    private Long optionalDuration(ConfigurationSection section, String path, List<String> errors) {
        if (!section.contains(path, true)) return null;
        // The conditions. prefix is added so that messages name the full key.
        long value = parseDuration(readString(section, path), "conditions." + path, errors);
        return value > 0L ? value : null;
    }

    private NamespacedKey optionalNamespacedKey(ConfigurationSection section, String path, List<String> errors) {
        String raw = readString(section, path);
        if (raw.isBlank()) return null;
        // A key without a namespace gets minecraft:, and the text is lower-cased, so Plains
        // becomes minecraft:plains.
        String normalized = raw.contains(":") ? raw.toLowerCase(Locale.ROOT) : "minecraft:" + raw.toLowerCase(Locale.ROOT);
        // fromString returns null for text that is not a valid key; that case is reported and null
        // is returned.
        NamespacedKey key = NamespacedKey.fromString(normalized);
        if (key == null) {
            errors.add("conditions." + path + " is invalid: " + raw);
        }
        return key;
    }

    private Material optionalMaterial(ConfigurationSection section, String path, List<String> errors) {
        String raw = readString(section, path);
        if (raw.isBlank()) return null;
        Material material = Material.matchMaterial(raw);
        // Air types are refused as well, so an item condition always names a real item.
        if (material == null || material.isAir()) {
            errors.add(keyName(section, path) + " is not a valid material: " + raw);
            return null;
        }
        return material;
    }

    private <E extends Enum<E>> E optionalEnum(ConfigurationSection section, String path, Class<E> type, List<String> errors) {
        String raw = readString(section, path);
        if (raw.isBlank()) return null;
        try {
            // Upper-casing makes the match ignore case. An unknown name throws
            // IllegalArgumentException, which is turned into an error message.
            return Enum.valueOf(type, raw.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            errors.add(keyName(section, path) + " is invalid: " + raw);
            return null;
        }
    }

    /**
     * A negative value is reported and replaced with the fallback, so the caller always gets a
     * usable number.
     */
    private int nonNegativeInteger(ConfigurationSection section, String path, int fallback, List<String> errors) {
        int value = readInteger(section, path, fallback, errors);
        if (value < 0) {
            errors.add(path + " cannot be negative");
            return fallback;
        }
        return value;
    }

    /**
     * The fallback applies only when the key is absent. A present key that cannot be read returns
     * Integer.MIN_VALUE through the overload below.
     */
    private int readInteger(ConfigurationSection section, String path, int fallback, List<String> errors) {
        if (!section.contains(path, true)) return fallback;
        return readInteger(section, path, errors);
    }

    private int readInteger(ConfigurationSection section, String path, List<String> errors) {
        Integer value = optionalInteger(section, path, errors);
        // Integer.MIN_VALUE marks a value that could not be read; its error has already been added
        // by optionalInteger.
        return value == null ? Integer.MIN_VALUE : value;
    }

    private Integer optionalInteger(ConfigurationSection section, String path, List<String> errors) {
        if (!section.contains(path, true)) return null;
        Object raw = section.get(path);
        // YAML numbers are narrowed with intValue, so 2.9 becomes 2.
        if (raw instanceof Number number) return number.intValue();
        try {
            // Any other value is turned into text and trimmed, so "12" parses to 12 and "abc" is
            // reported.
            return Integer.parseInt(String.valueOf(raw).trim());
        } catch (NumberFormatException exception) {
            errors.add(keyName(section, path) + " must be an integer");
            return null;
        }
    }

    private Double optionalDouble(ConfigurationSection section, String path, List<String> errors) {
        if (!section.contains(path, true)) return null;
        Object raw = section.get(path);
        // Numeric YAML values are used directly; other values are read from their trimmed text.
        if (raw instanceof Number number) return number.doubleValue();
        try {
            return Double.parseDouble(String.valueOf(raw).trim());
        } catch (NumberFormatException exception) {
            errors.add(keyName(section, path) + " must be a number");
            return null;
        }
    }

    /** The key as it stands under its code: global-use, title.fade-in, conditions.has-item.material. */
    private String keyName(ConfigurationSection section, String path) {
        // The section's path is codes.<id> or codes.<id>.<sub-path>.
        String[] parts = section.getCurrentPath().split("\\.", 3);
        // For a section at codes.summer.conditions.has-item, splitting into at most 3 parts gives
        // conditions.has-item, and the result is conditions.has-item.material. For codes.summer
        // only two parts exist, so just the key is returned.
        return parts.length < 3 ? path : parts[2] + "." + path;
    }

    private String readString(ConfigurationSection section, String path) {
        // A null section is tolerated, and both a null section and a missing key give an empty
        // string. That lets callers test only for blank text.
        if (section == null || !section.contains(path, true)) return "";
        Object value = section.get(path);
        // Non-text values are turned into strings, so a YAML number 5 reads as "5".
        return value == null ? "" : String.valueOf(value).trim();
    }

    /**
     * Works for any Comparable type, including Integer, Long and Double, and is skipped when
     * either bound is missing.
     */
    private <T extends Comparable<T>> void validateRange(String name, T minimum, T maximum, List<String> errors) {
        if (minimum != null && maximum != null && minimum.compareTo(maximum) > 0) {
            errors.add("conditions " + name + " minimum cannot exceed maximum");
        }
    }

    private void validateNonNegative(String path, Number value, List<String> errors) {
        // doubleValue lets one check serve both Integer and Double bounds.
        if (value != null && value.doubleValue() < 0) {
            errors.add(path + " cannot be negative");
        }
    }
}
