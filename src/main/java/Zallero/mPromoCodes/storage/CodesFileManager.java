package Zallero.mPromoCodes.storage;

import Zallero.mPromoCodes.MPromoCodes;

import java.io.File;
import java.io.IOException;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Owns codes.yml in the plugin folder. Callers that read and then edit the configuration hold this
 * object's monitor, which every method here takes too.
 */
public final class CodesFileManager {
    private final MPromoCodes plugin;
    private final File file;
    /**
     * Replaced as a whole by reload(); a reference taken earlier keeps the previous configuration.
     */
    private YamlConfiguration config = new YamlConfiguration();

    public CodesFileManager(MPromoCodes plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "codes.yml");
    }

    /** Writes the bundled codes.yml only when none exists, so the server's own codes are kept. */
    public synchronized void setup() {
        if (!file.exists()) {
            plugin.saveResource("codes.yml", false);
        }
        // A file that does not parse makes setup throw, just as reload does.
        reload();
    }

    /**
     * The file is parsed into a fresh configuration that replaces the current one only once it
     * loaded, so an invalid file throws and the last good copy stays in use.
     */
    public synchronized void reload() {
        YamlConfiguration loaded = new YamlConfiguration();
        try {
            loaded.load(file);
        } catch (IOException | InvalidConfigurationException exception) {
            throw new IllegalStateException("codes.yml could not be loaded: " + exception.getMessage(), exception);
        }
        config = loaded;
    }

    /** Returns false, after logging the cause, when the file could not be written. */
    public synchronized boolean save() {
        try {
            // Writes the in-memory configuration over the file, replacing any change made on disk
            // since the last reload.
            config.save(file);
            return true;
        } catch (IOException exception) {
            plugin.getLogger().severe("[MPromoCodes] Could not save codes.yml: " + exception.getMessage());
            return false;
        }
    }

    /**
     * Returns the live configuration, not a copy; edits reach the file only through save().
     */
    public synchronized FileConfiguration getConfig() {
        return config;
    }

    /** The codes section, or null when codes.yml has none. */
    public synchronized ConfigurationSection getCodesSection() {
        return config.getConfigurationSection("codes");
    }
}
