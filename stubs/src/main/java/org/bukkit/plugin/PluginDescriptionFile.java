// Stand-in for Bukkit's PluginDescriptionFile: the parsed plugin.yml.
package org.bukkit.plugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;
    private final String description;
    private final List<String> authors = new ArrayList<>();
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();

    /** From plugin.yml's top-level map; name, version and main are required. */
    public PluginDescriptionFile(Map<?, ?> yaml) {
        this.name = required(yaml, "name");
        // Spaces are kept in the name, unlike Bukkit's getName, which replaces them with
        // underscores.
        if (!name.matches("[A-Za-z0-9 _.-]+")) {
            throw new IllegalArgumentException("plugin.yml name '" + name + "' has invalid characters");
        }
        this.version = required(yaml, "version");
        this.main = required(yaml, "main");
        this.description = yaml.get("description") == null ? null : yaml.get("description").toString();
        if (yaml.get("author") != null) {
            authors.add(yaml.get("author").toString());
        }
        if (yaml.get("authors") instanceof List<?> list) {
            list.forEach(author -> authors.add(String.valueOf(author)));
        }
        if (yaml.get("commands") instanceof Map<?, ?> map) {
            map.forEach((command, settings) -> {
                Map<String, Object> copy = new LinkedHashMap<>();
                if (settings instanceof Map<?, ?> values) {
                    values.forEach((key, value) -> copy.put(String.valueOf(key), value));
                }
                commands.put(String.valueOf(command), copy);
            });
        }
    }

    private static String required(Map<?, ?> yaml, String key) {
        Object value = yaml.get(key);
        if (value == null || value.toString().isBlank()) {
            // Bukkit reports a bad plugin.yml with its checked InvalidDescriptionException, not an
            // IllegalArgumentException.
            throw new IllegalArgumentException("plugin.yml has no " + key);
        }
        return value.toString();
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getFullName() {
        return name + " v" + version;
    }

    public String getMain() {
        return main;
    }

    public String getDescription() {
        return description;
    }

    public List<String> getAuthors() {
        return List.copyOf(authors);
    }

    public Map<String, Map<String, Object>> getCommands() {
        return commands;
    }
}
