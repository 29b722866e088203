// Stand-in for Paper's configuration API, written for this plug-in: a root section that loads from and saves to a file.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;

public abstract class FileConfiguration extends MemorySection {
    protected FileConfigurationOptions options;

    public FileConfigurationOptions options() {
        if (options == null) options = new FileConfigurationOptions();
        return options;
    }

    /** The defaults that reads fall back to; null when none were added. */
    public ConfigurationSection getDefaults() {
        return defaults;
    }

    /**
     * Null is accepted here and clears the defaults; Bukkit rejects null with
     * IllegalArgumentException.
     */
    public void setDefaults(ConfigurationSection defaults) {
        this.defaults = defaults;
    }

    public abstract String saveToString();

    /** Replaces the contents with the parsed text; on error the contents are left unchanged. */
    public abstract void loadFromString(String contents) throws InvalidConfigurationException;

    /** Writes the file as UTF-8, creating missing parent folders. */
    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) Files.createDirectories(parent.toPath());
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    /** Reads a UTF-8 file; a missing file gives FileNotFoundException. */
    public void load(File file) throws IOException, InvalidConfigurationException {
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            load(reader);
        }
    }

    public void load(Reader reader) throws IOException, InvalidConfigurationException {
        StringBuilder text = new StringBuilder();
        char[] buffer = new char[8192];
        for (int read; (read = reader.read(buffer)) >= 0; ) text.append(buffer, 0, read);
        loadFromString(text.toString());
    }
}
