// Stand-in for Paper's configuration API, written for this plug-in: a tree of values addressed by dotted paths.
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ConfigurationSection {
    /** Keys of this section in insertion (file) order; deep adds nested keys as dotted paths. */
    Set<String> getKeys(boolean deep);

    /** Values by key; nested sections stay section objects; deep adds their contents under dotted keys. */
    Map<String, Object> getValues(boolean deep);

    /** True when the path has a value here or in the root's defaults. */
    boolean contains(String path);

    /** With ignoreDefault true only values really set count. */
    boolean contains(String path, boolean ignoreDefault);

    /** True when the path has a value really set (defaults ignored). */
    boolean isSet(String path);

    /** Full dotted path from the root; "" for the root. */
    String getCurrentPath();

    /** Last element of the path; "" for the root. */
    String getName();

    /** The value at the path, or the root's default for it, or null. */
    Object get(String path);

    /** The value at the path, or fallback (defaults are not consulted). */
    Object get(String path, Object fallback);

    /** Sets a value; null removes the key, a Map or section becomes a section. */
    void set(String path, Object value);

    ConfigurationSection createSection(String path);
    ConfigurationSection createSection(String path, Map<?, ?> values);

    String getString(String path);
    String getString(String path, String fallback);
    boolean isString(String path);

    int getInt(String path);
    int getInt(String path, int fallback);
    boolean isInt(String path);

    long getLong(String path);
    long getLong(String path, long fallback);

    double getDouble(String path);
    double getDouble(String path, double fallback);

    boolean getBoolean(String path);
    boolean getBoolean(String path, boolean fallback);

    List<?> getList(String path);
    List<?> getList(String path, List<?> fallback);
    boolean isList(String path);

    /** Items of the list as text (nulls skipped); a new mutable empty list when missing. */
    List<String> getStringList(String path);

    /** The section at the path, or null when missing or not a section. */
    ConfigurationSection getConfigurationSection(String path);
    boolean isConfigurationSection(String path);

    /** Records a default value in the root, used when the path is not set. */
    void addDefault(String path, Object value);
}
