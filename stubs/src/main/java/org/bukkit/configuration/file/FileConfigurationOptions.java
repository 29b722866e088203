// Stand-in for Paper's configuration API, written for this plug-in: save options of a FileConfiguration.
package org.bukkit.configuration.file;

public class FileConfigurationOptions {
    private boolean copyDefaults;
    private String header;

    /** Whether saving also writes defaults for keys that are not set. */
    public boolean copyDefaults() {
        return copyDefaults;
    }

    public FileConfigurationOptions copyDefaults(boolean value) {
        copyDefaults = value;
        return this;
    }

    /** Text written as '# ' comment lines at the top of the file; null for none. */
    public String header() {
        return header;
    }

    public FileConfigurationOptions header(String value) {
        header = value;
        return this;
    }
}
