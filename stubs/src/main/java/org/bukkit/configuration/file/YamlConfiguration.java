// Stand-in for Paper's configuration API, written for this plug-in: a FileConfiguration stored as YAML (SnakeYAML).
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {
    private static final Logger LOGGER = Logger.getLogger(YamlConfiguration.class.getName());

    @Override
    public YamlConfigurationOptions options() {
        if (options == null) options = new YamlConfigurationOptions();
        return (YamlConfigurationOptions) options;
    }

    /** A new Yaml per call, since SnakeYAML instances are not thread-safe. */
    private static Yaml yaml() {
        DumperOptions dump = new DumperOptions();
        dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dump.setIndent(2);
        dump.setIndicatorIndent(2);
        dump.setIndentWithIndicator(true);
        dump.setSplitLines(false);
        dump.setAllowUnicode(true);
        LoaderOptions load = new LoaderOptions();
        return new Yaml(new SafeConstructor(load), new Representer(dump), dump, load);
    }

    @Override
    public String saveToString() {
        @SuppressWarnings("unchecked")
        Map<String, Object> data = (Map<String, Object>) plain(this);
        ConfigurationSection defs = getDefaults();
        if (options().copyDefaults() && defs != null) {
            @SuppressWarnings("unchecked")
            Map<String, Object> defaultData = (Map<String, Object>) plain(defs);
            addMissing(data, defaultData);
        }
        StringBuilder out = new StringBuilder();
        String header = options().header();
        if (header != null && !header.isBlank()) {
            for (String line : header.stripTrailing().split("\r?\n", -1)) {
                out.append(line.isEmpty() ? "#" : "# " + line).append('\n');
            }
            out.append('\n');
        }
        if (!data.isEmpty()) out.append(yaml().dump(data));
        return out.toString();
    }

    /** Sections become maps, collections lists; types SnakeYAML writes plainly stay, anything else becomes text. */
    private static Object plain(Object value) {
        if (value instanceof ConfigurationSection section) return plain(section.getValues(false));
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> out = new LinkedHashMap<>();
            map.forEach((key, item) -> out.put(String.valueOf(key), plain(item)));
            return out;
        }
        if (value instanceof Collection<?> collection) {
            List<Object> out = new ArrayList<>();
            collection.forEach(item -> out.add(plain(item)));
            return out;
        }
        if (value == null || value instanceof String || value instanceof Boolean || value instanceof Integer
                || value instanceof Long || value instanceof Double || value instanceof Float || value instanceof Short
                || value instanceof Byte || value instanceof BigInteger || value instanceof Date) {
            return value;
        }
        // Any other object is written as its toString text, unlike Bukkit, which writes
        // ConfigurationSerializable objects as maps with a '==' type key and reads them back.
        return String.valueOf(value);
    }

    @SuppressWarnings("unchecked")
    private static void addMissing(Map<String, Object> target, Map<String, Object> defaults) {
        defaults.forEach((key, value) -> {
            Object current = target.get(key);
            if (current == null) {
                target.put(key, value);
            } else if (current instanceof Map<?, ?> currentMap && value instanceof Map<?, ?> defaultMap) {
                addMissing((Map<String, Object>) currentMap, (Map<String, Object>) defaultMap);
            }
        });
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object data;
        try {
            data = yaml().load(contents);
        } catch (YAMLException exception) {
            throw new InvalidConfigurationException("Invalid YAML: " + exception.getMessage(), exception);
        }
        if (data != null && !(data instanceof Map)) {
            throw new InvalidConfigurationException("Top level of the YAML is not a map");
        }
        map.clear();
        if (data != null) {
            ((Map<?, ?>) data).forEach((key, value) -> set(String.valueOf(key), value));
        }
        // Only a leading block of '#' lines is kept, as the header, and comments further down are
        // dropped and never written back, unlike current Bukkit, which keeps comments on keys by
        // default.
        options().header(readHeader(contents));
    }

    /** The leading block of '#' lines, without the '#' and one following space; null when there is none. */
    private static String readHeader(String contents) {
        StringBuilder header = new StringBuilder();
        for (String line : contents.split("\r?\n")) {
            if (!line.startsWith("#")) break;
            String text = line.substring(1);
            header.append(text.startsWith(" ") ? text.substring(1) : text).append('\n');
        }
        return header.isEmpty() ? null : header.toString().stripTrailing();
    }

    /** Loads the file; a missing file gives an empty configuration, a broken one is logged and gives an empty one. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration configuration = new YamlConfiguration();
        try {
            configuration.load(file);
        } catch (FileNotFoundException ignored) {
            // Missing file: empty configuration.
        } catch (IOException | InvalidConfigurationException exception) {
            LOGGER.log(Level.SEVERE, "Cannot load " + file + ": " + exception.getMessage());
        }
        return configuration;
    }

    /** Loads from the reader; errors are logged and give an empty configuration. */
    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration configuration = new YamlConfiguration();
        try {
            configuration.load(reader);
        } catch (IOException | InvalidConfigurationException exception) {
            LOGGER.log(Level.SEVERE, "Cannot load configuration from stream: " + exception.getMessage());
        }
        return configuration;
    }
}
