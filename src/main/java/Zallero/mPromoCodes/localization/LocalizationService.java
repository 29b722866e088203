/*
 * Loads YAML message files from the plugin's lang folder, adds keys the bundled copies have but
 * the files lack, and resolves message keys for a command sender. initialize copies missing
 * bundled files and moves legacy config.yml messages once, then runs reload. reload builds a new
 * map of loaded locales and swaps it into a volatile field as one immutable snapshot, so readers
 * on other threads see either the old set or the new one. A lookup tries the sender's locale, then
 * a fallback chain, and finally returns a missing-key message. That message is logged once per
 * path until the next reload.
 */
package Zallero.mPromoCodes.localization;

import Zallero.mPromoCodes.MPromoCodes;
import Zallero.mPromoCodes.util.Msg;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public final class LocalizationService {

    /**
     * File names of the locales shipped as resources. Each is copied into lang when absent, and
     * each is the source of missing keys for the loaded file with the same normalized name.
     */
    private static final List<String> BUNDLED_LOCALES = List.of("en_US", "sk_SK");

    private final MPromoCodes plugin;
    /**
     * Concurrent set, so text and lines may be called from any thread while each missing path is
     * warned about once; reload empties it.
     */
    private final Set<String> reportedMissingKeys = ConcurrentHashMap.newKeySet();

    /**
     * Keys are normalized locale names such as "sk_sk". The map is never changed in place, only
     * replaced whole by reload.
     */
    private volatile Map<String, YamlConfiguration> locales = Map.of();
    private volatile String defaultLocale = "en_us";
    private volatile String fallbackLocale = "en_us";
    private volatile boolean useClientLocale = true;

    public LocalizationService(MPromoCodes plugin) {
        this.plugin = plugin;
    }

    /**
     * Bundled files must exist before the migration loads its target file strictly, and the
     * migration writes before reload so the loaded files already hold the moved messages.
     */
    public synchronized void initialize() {
        ensureBundledLocales();
        migrateLegacyMessages();
        reload();
    }

    public synchronized void reload() {
        ensureBundledLocales();
        String configuredDefault = plugin.getConfig().getString("localization.default-locale", "en_US");
        defaultLocale = normalizeLocale(configuredDefault);
        fallbackLocale = normalizeLocale(plugin.getConfig().getString("localization.fallback-locale", "en_US"));
        useClientLocale = plugin.getConfig().getBoolean("localization.use-client-locale", true);

        File directory = new File(plugin.getDataFolder(), "lang");
        // Matches ".yml" in any case; listFiles returns null if the folder cannot be listed, which
        // leads to the empty-result error below.
        File[] files = directory.listFiles((ignored, name) -> name.toLowerCase(Locale.ROOT).endsWith(".yml"));
        Map<String, YamlConfiguration> loaded = new LinkedHashMap<>();
        if (files != null) {
            for (File file : files) {
                String fileName = file.getName();
                // Cuts the four-character extension and normalizes, so "sk_SK.yml" is stored as
                // "sk_sk". File names that differ only in case map to one key, and the later one
                // in listing order wins.
                String locale = normalizeLocale(fileName.substring(0, fileName.length() - 4));
                YamlConfiguration configuration = new YamlConfiguration();
                try {
                    configuration.load(file);
                } catch (IOException | InvalidConfigurationException exception) {
                    // A broken file is skipped and logged rather than stopping the load, as long
                    // as some other file loads.
                    plugin.getLogger().severe("[MPromoCodes] Skipping invalid language file " + fileName + ": " + exception.getMessage());
                    continue;
                }
                // Merging happens before the file is stored, so the stored configuration already
                // holds the bundled keys; the file on disk may be rewritten.
                mergeBundledDefaults(configuration, file, locale);
                loaded.put(locale, configuration);
            }
        }

        // Throwing here keeps the previous snapshot in place and keeps every installed snapshot
        // non-empty, which fallbackConfiguration relies on.
        if (loaded.isEmpty()) {
            throw new IllegalStateException("No language files could be loaded from plugins/MPromoCodes/lang");
        }

        // Map.copyOf does not keep the file order, so the language-prefix search in selectLocale
        // walks keys in the copy's own order.
        locales = Map.copyOf(loaded);
        // Emptied so that keys still missing after a reload are warned about again.
        reportedMissingKeys.clear();
        plugin.getLogger().info("[MPromoCodes] Loaded locales: " + String.join(", ", loaded.keySet()));
    }

    public String text(CommandSender sender, String path) {
        return text(sender, path, Map.of());
    }

    /**
     * Lookup order is the sender's locale, then the fallback chain. Example: a Slovak player asks
     * for "foo.bar"; sk_sk lacks it, en_us lacks it too, so one warning is logged and the
     * "internal.missing-language-key" text with %key% set to "foo.bar" is returned. Placeholders
     * are applied to whichever text results.
     */
    public String text(CommandSender sender, String path, Map<String, ?> placeholders) {
        String value = configurationFor(sender).getString(path);
        if (value == null) {
            value = fallbackConfiguration().getString(path);
        }
        if (value == null) {
            reportMissing(path);
            value = missingKeyMessage(path);
        }
        return replace(value, placeholders);
    }

    public List<String> lines(CommandSender sender, String path) {
        return lines(sender, path, Map.of());
    }

    public List<String> lines(CommandSender sender, String path, Map<String, ?> placeholders) {
        // getStringList yields an empty list for an absent or non-list value, so a key holding a
        // single string, or an empty list, falls through to the fallback locale.
        List<String> values = configurationFor(sender).getStringList(path);
        if (values.isEmpty()) {
            values = fallbackConfiguration().getStringList(path);
        }
        if (values.isEmpty()) {
            reportMissing(path);
            return List.of(missingKeyMessage(path));
        }
        List<String> replaced = new ArrayList<>(values.size());
        for (String value : values) {
            replaced.add(replace(value, placeholders));
        }
        return List.copyOf(replaced);
    }

    public List<Component> components(CommandSender sender, String path, Map<String, ?> placeholders) {
        return lines(sender, path, placeholders).stream().map(Msg::component).toList();
    }

    public void send(CommandSender sender, String path) {
        send(sender, path, Map.of());
    }

    public void send(CommandSender sender, String path, Map<String, ?> placeholders) {
        String message = text(sender, path, placeholders);
        // An empty translation sends nothing, so a message can be turned off by setting its text
        // to "".
        if (!message.isEmpty()) {
            Msg.send(sender, message);
        }
    }

    public String localeFor(CommandSender sender) {
        return selectLocale(sender);
    }

    private YamlConfiguration configurationFor(CommandSender sender) {
        // The volatile field is read once into a local, so the selection and the lookup see the
        // same snapshot even if reload runs meanwhile.
        Map<String, YamlConfiguration> snapshot = locales;
        YamlConfiguration selected = snapshot.get(selectLocale(sender));
        if (selected != null) {
            return selected;
        }
        return fallbackConfiguration();
    }

    private YamlConfiguration fallbackConfiguration() {
        Map<String, YamlConfiguration> snapshot = locales;
        // The chain is fallback locale, then default locale, then "en_us", then whichever locale
        // the snapshot yields first.
        YamlConfiguration fallback = snapshot.get(fallbackLocale);
        if (fallback == null) {
            fallback = snapshot.get(defaultLocale);
        }
        if (fallback == null) {
            fallback = snapshot.get("en_us");
        }
        return fallback != null ? fallback : snapshot.values().iterator().next();
    }

    private String selectLocale(CommandSender sender) {
        Map<String, YamlConfiguration> snapshot = locales;
        // Console and other non-player senders, and every sender when client locales are off, go
        // straight to the default.
        if (useClientLocale && sender instanceof Player player) {
            // Locale.toString gives forms such as "de_AT", normalized to "de_at". If there is no
            // de_at file, the loop accepts a file named "de" or any "de_" variant.
            String exact = normalizeLocale(player.locale().toString());
            if (snapshot.containsKey(exact)) {
                return exact;
            }
            int separator = exact.indexOf('_');
            String language = separator < 0 ? exact : exact.substring(0, separator);
            for (String available : snapshot.keySet()) {
                if (available.equals(language) || available.startsWith(language + "_")) {
                    return available;
                }
            }
        }
        // If the default locale has no file, the fallback name is returned even when it is also
        // absent; configurationFor then resolves it through fallbackConfiguration.
        return snapshot.containsKey(defaultLocale) ? defaultLocale : fallbackLocale;
    }

    private void ensureBundledLocales() {
        File directory = new File(plugin.getDataFolder(), "lang");
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IllegalStateException("Could not create language directory: " + directory);
        }
        for (String locale : BUNDLED_LOCALES) {
            File target = new File(directory, locale + ".yml");
            // Existing files are never overwritten, so edits made by server admins survive
            // restarts.
            if (!target.exists()) {
                plugin.saveResource("lang/" + locale + ".yml", false);
            }
        }
    }

    private void mergeBundledDefaults(YamlConfiguration target, File file, String locale) {
        String bundledLocale = BUNDLED_LOCALES.stream()
                .filter(candidate -> normalizeLocale(candidate).equals(locale))
                .findFirst()
                .orElse(null);
        // Locales added only on disk have no bundled counterpart and are left as they are.
        if (bundledLocale == null) {
            return;
        }
        InputStream stream = plugin.getResource("lang/" + bundledLocale + ".yml");
        if (stream == null) {
            return;
        }
        YamlConfiguration defaults;
        try (InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            defaults = YamlConfiguration.loadConfiguration(reader);
        } catch (IOException exception) {
            throw new IllegalStateException("Could not read bundled locale " + bundledLocale, exception);
        }
        // The file is saved only when at least one key was added.
        boolean changed = mergeMissing(target, defaults, "");
        if (changed) {
            try {
                target.save(file);
            } catch (IOException exception) {
                throw new IllegalStateException("Could not update language file " + file.getName(), exception);
            }
        }
    }

    /**
     * Walks the source sections recursively and copies only leaf values whose full path the target
     * lacks. contains with true ignores defaults, and values already present are kept even if
     * their type differs. Example: a missing "messages.prefix" is set from the bundled file and
     * changed becomes true.
     */
    private boolean mergeMissing(YamlConfiguration target, ConfigurationSection source, String prefix) {
        boolean changed = false;
        for (String key : source.getKeys(false)) {
            String path = prefix.isEmpty() ? key : prefix + "." + key;
            ConfigurationSection child = source.getConfigurationSection(key);
            if (child != null) {
                // The OR carries a change made at any depth up to the caller.
                changed |= mergeMissing(target, child, path);
                continue;
            }
            if (!target.contains(path, true)) {
                target.set(path, source.get(key));
                changed = true;
            }
        }
        return changed;
    }

    private void migrateLegacyMessages() {
        // The flag in config.yml limits the migration to one run.
        if (plugin.getConfig().getBoolean("localization.legacy-messages-migrated", false)) {
            return;
        }

        ConfigurationSection legacy = plugin.getConfig().getConfigurationSection("messages");
        if (legacy != null) {
            String configuredLocale = plugin.getConfig().getString("localization.default-locale", "en_US");
            // The target must be a bundled file: "sk-SK" picks "sk_SK", while an unbundled locale
            // such as "fr_FR" picks "en_US".
            String targetName = bundledFileName(configuredLocale);
            File targetFile = new File(new File(plugin.getDataFolder(), "lang"), targetName + ".yml");
            // A strict load throws on a broken file, so the migration stops instead of saving a
            // file that holds only the legacy keys.
            YamlConfiguration target = loadStrict(targetFile);
            for (String key : legacy.getKeys(false)) {
                // Only the top-level legacy keys are copied, and each replaces any value already
                // stored under the same "messages." key.
                target.set("messages." + key, legacy.get(key));
            }
            try {
                target.save(targetFile);
                plugin.getLogger().info("[MPromoCodes] Migrated legacy config.yml messages to lang/" + targetFile.getName() + ".");
            } catch (IOException exception) {
                throw new IllegalStateException("Could not migrate legacy messages", exception);
            }
        }

        // The flag is set even when there was no legacy section, so the check is not repeated.
        plugin.getConfig().set("localization.legacy-messages-migrated", true);
        plugin.saveConfig();
    }

    private String bundledFileName(String configuredLocale) {
        String normalized = normalizeLocale(configuredLocale);
        return BUNDLED_LOCALES.stream()
                .filter(candidate -> normalizeLocale(candidate).equals(normalized))
                .findFirst()
                .orElse("en_US");
    }

    /**
     * Each %name% token is replaced in the map's iteration order, and a null value becomes "".
     * Example: "Code %code% used" with code=SUMMER gives "Code SUMMER used". A replacement that
     * contains another token can be replaced again by a later entry.
     */
    private String replace(String value, Map<String, ?> placeholders) {
        String result = value;
        for (Map.Entry<String, ?> entry : placeholders.entrySet()) {
            String replacement = entry.getValue() == null ? "" : String.valueOf(entry.getValue());
            result = result.replace("%" + entry.getKey() + "%", replacement);
        }
        return result;
    }

    private YamlConfiguration loadStrict(File file) {
        YamlConfiguration configuration = new YamlConfiguration();
        try {
            configuration.load(file);
            return configuration;
        } catch (IOException | InvalidConfigurationException exception) {
            throw new IllegalStateException("Invalid language file " + file.getName(), exception);
        }
    }

    private String normalizeLocale(String locale) {
        if (locale == null || locale.isBlank()) {
            return "en_us";
        }
        // Example: " en-US" becomes "en_us"; null or blank input gives "en_us".
        return locale.trim().replace('-', '_').toLowerCase(Locale.ROOT);
    }

    private void reportMissing(String path) {
        if (reportedMissingKeys.add(path)) {
            plugin.getLogger().warning("[MPromoCodes] Missing language key: " + path);
        }
    }

    private String missingKeyMessage(String path) {
        // The template is read from the fallback configuration with a built-in default, so
        // building this message never reports a missing key itself.
        String template = fallbackConfiguration().getString(
                "internal.missing-language-key",
                "&cMissing language key: &f%key%"
        );
        return replace(template, Map.of("key", path));
    }
}
