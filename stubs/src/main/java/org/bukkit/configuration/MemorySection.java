// Stand-in for Paper's configuration API, written for this plug-in: an in-memory ConfigurationSection.
package org.bukkit.configuration;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection {
    /** Own values in insertion order; nested sections are MemorySection instances. */
    protected final Map<String, Object> map = new LinkedHashMap<>();
    /** Defaults of the whole tree; only the root's field is used. */
    protected ConfigurationSection defaults;
    private final MemorySection root;
    private final String path;
    private final String name;

    /** Creates a root section. */
    protected MemorySection() {
        this.root = this;
        this.path = "";
        this.name = "";
    }

    private MemorySection(MemorySection parent, String name) {
        this.root = parent.root;
        this.name = name;
        this.path = parent.path.isEmpty() ? name : parent.path + "." + name;
    }

    /** The section holding the last key of the path; creates missing sections when asked, else null. */
    private MemorySection holder(String path, boolean create) {
        MemorySection section = this;
        int start = 0;
        int dot;
        // The separator is always '.', unlike Bukkit, where the root's options can set another
        // one.
        while ((dot = path.indexOf('.', start)) >= 0) {
            String key = path.substring(start, dot);
            Object next = section.map.get(key);
            if (!(next instanceof MemorySection)) {
                if (!create) return null;
                next = new MemorySection(section, key);
                section.map.put(key, next);
            }
            section = (MemorySection) next;
            start = dot + 1;
        }
        return section;
    }

    private static String lastKey(String path) {
        return path.substring(path.lastIndexOf('.') + 1);
    }

    private Object defaultValue(String path) {
        ConfigurationSection defs = root.defaults;
        if (defs == null || defs == this) return null;
        return defs.get(this.path.isEmpty() ? path : this.path + "." + path);
    }

    private void collect(String prefix, boolean deep, Map<String, Object> out) {
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String key = prefix + entry.getKey();
            out.put(key, entry.getValue());
            if (deep && entry.getValue() instanceof MemorySection child) child.collect(key + ".", true, out);
        }
    }

    /**
     * Only this section's own keys are listed, unlike Bukkit, whose getKeys also adds the
     * defaults' keys when copyDefaults is on.
     */
    @Override
    public Set<String> getKeys(boolean deep) {
        return new LinkedHashSet<>(getValues(deep).keySet());
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> out = new LinkedHashMap<>();
        collect("", deep, out);
        return out;
    }

    @Override public boolean contains(String path) { return get(path) != null; }
    @Override public boolean contains(String path, boolean ignoreDefault) { return ignoreDefault ? isSet(path) : contains(path); }
    /**
     * This ignores copyDefaults, unlike Bukkit, where isSet then also counts values found only in
     * the defaults.
     */
    @Override public boolean isSet(String path) { return get(path, null) != null; }
    @Override public String getCurrentPath() { return path; }
    @Override public String getName() { return name; }

    @Override
    public Object get(String path) {
        Object value = get(path, null);
        return value != null ? value : defaultValue(path);
    }

    @Override
    public Object get(String path, Object fallback) {
        if (path.isEmpty()) return this;
        MemorySection section = holder(path, false);
        Object value = section == null ? null : section.map.get(lastKey(path));
        return value != null ? value : fallback;
    }

    @Override
    public void set(String path, Object value) {
        if (path.isEmpty()) return;
        MemorySection section = holder(path, value != null);
        if (section == null) return;
        String key = lastKey(path);
        if (value == null) {
            section.map.remove(key);
        } else if (value instanceof Map<?, ?> values) {
            section.fill(key, values);
        } else if (value instanceof ConfigurationSection other) {
            section.fill(key, other.getValues(false));
        } else {
            section.map.put(key, value);
        }
    }

    /** Replaces key with a new child section holding copies of the given values. */
    private MemorySection fill(String key, Map<?, ?> values) {
        MemorySection child = new MemorySection(this, key);
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            child.set(String.valueOf(entry.getKey()), entry.getValue());
        }
        map.put(key, child);
        return child;
    }

    @Override
    public ConfigurationSection createSection(String path) {
        return createSection(path, Map.of());
    }

    @Override
    public ConfigurationSection createSection(String path, Map<?, ?> values) {
        if (path.isEmpty()) throw new IllegalArgumentException("Cannot create a section at an empty path");
        return holder(path, true).fill(lastKey(path), values);
    }

    private static String text(Object value, String fallback) {
        return value == null || value instanceof ConfigurationSection ? fallback : value.toString();
    }

    /** Numbers as they are, numeric text parsed; null for anything else. */
    private static Number number(Object value) {
        // Numeric text counts here, so getInt on "12" gives 12, unlike Bukkit, whose number
        // getters give the fallback for anything that is not already a Number.
        if (value instanceof Number number) return number;
        if (value instanceof String string) {
            try {
                return new BigDecimal(string.trim());
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
        return null;
    }

    @Override public String getString(String path) { return text(get(path), null); }
    @Override public String getString(String path, String fallback) { return text(get(path, null), fallback); }
    @Override public boolean isString(String path) { return get(path) instanceof String; }

    @Override public int getInt(String path) { return getInt(path, 0, true); }
    @Override public int getInt(String path, int fallback) { return getInt(path, fallback, false); }
    @Override public boolean isInt(String path) { return get(path) instanceof Integer; }
    private int getInt(String path, int fallback, boolean useDefaults) {
        Number number = number(useDefaults ? get(path) : get(path, null));
        return number == null ? fallback : number.intValue();
    }

    @Override public long getLong(String path) { return getLong(path, 0L, true); }
    @Override public long getLong(String path, long fallback) { return getLong(path, fallback, false); }
    private long getLong(String path, long fallback, boolean useDefaults) {
        Number number = number(useDefaults ? get(path) : get(path, null));
        return number == null ? fallback : number.longValue();
    }

    @Override public double getDouble(String path) { return getDouble(path, 0.0, true); }
    @Override public double getDouble(String path, double fallback) { return getDouble(path, fallback, false); }
    private double getDouble(String path, double fallback, boolean useDefaults) {
        Number number = number(useDefaults ? get(path) : get(path, null));
        return number == null ? fallback : number.doubleValue();
    }

    @Override public boolean getBoolean(String path) { return get(path) instanceof Boolean value && value; }
    @Override public boolean getBoolean(String path, boolean fallback) {
        return get(path, null) instanceof Boolean value ? value : fallback;
    }

    @Override public List<?> getList(String path) { return get(path) instanceof List<?> list ? list : null; }
    @Override public List<?> getList(String path, List<?> fallback) {
        return get(path, null) instanceof List<?> list ? list : fallback;
    }
    @Override public boolean isList(String path) { return get(path) instanceof List; }

    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object item : list) {
                // Every non-null item is added as text, maps and lists too, unlike Bukkit's
                // getStringList, which keeps only strings, characters, booleans and numbers.
                if (item != null) out.add(item.toString());
            }
        }
        return out;
    }

    @Override public ConfigurationSection getConfigurationSection(String path) {
        // A section found only in the defaults is returned itself, unlike Bukkit, which creates
        // and returns a new empty section at this path.
        return get(path) instanceof ConfigurationSection section ? section : null;
    }
    @Override public boolean isConfigurationSection(String path) { return get(path) instanceof ConfigurationSection; }

    @Override
    public void addDefault(String path, Object value) {
        if (root.defaults == null) root.defaults = new MemorySection();
        root.defaults.set(this.path.isEmpty() ? path : this.path + "." + path, value);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[path='" + path + "', values=" + map + "]";
    }
}
