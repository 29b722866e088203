// Stand-in for Bukkit's JavaPlugin: a plugin loaded by standin.StandInServer, with its data folder, resources and config.yml.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

import standin.PluginSetup;
import standin.StandInServer;

public abstract class JavaPlugin implements Plugin {
    private final PluginSetup setup;
    private final File configFile;
    private FileConfiguration config;

    /** Only the stand-in server may create a plugin: it hands over the plugin's setup while the constructor runs. */
    protected JavaPlugin() {
        this.setup = PluginSetup.claim(this);
        this.configFile = new File(setup.dataFolder(), "config.yml");
    }

    /** The loaded plugin whose main class that is. */
    public static <T extends JavaPlugin> T getPlugin(Class<T> main) {
        return ((StandInServer) Bukkit.getServer()).plugin(main);
    }

    @Override
    public final String getName() {
        return setup.description().getName();
    }

    @Override
    public final File getDataFolder() {
        return setup.dataFolder();
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return setup.description();
    }

    @Override
    public final Logger getLogger() {
        return setup.logger();
    }

    @Override
    public final Server getServer() {
        return setup.server();
    }

    @Override
    public final boolean isEnabled() {
        return setup.isEnabled();
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    /** A resource from the plugin's own jar (or classpath), or null. */
    public InputStream getResource(String filename) {
        if (filename == null) {
            throw new IllegalArgumentException("Filename cannot be null");
        }
        try {
            URL url = setup.classLoader().getResource(filename);
            if (url == null) {
                return null;
            }
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException exception) {
            return null;
        }
    }

    /** Copies a bundled resource into the data folder; an existing file is kept unless replace is true. */
    public void saveResource(String resourcePath, boolean replace) {
        if (resourcePath == null || resourcePath.isEmpty()) {
            throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        }
        String path = resourcePath.replace('\\', '/');
        File target = new File(getDataFolder(), path);
        try (InputStream in = getResource(path)) {
            if (in == null) {
                throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found in " + getName());
            }
            if (target.exists() && !replace) {
                getLogger().warning("Could not save " + target.getName() + " to " + target + " because " + target.getName() + " already exists.");
                return;
            }
            Files.createDirectories(target.getAbsoluteFile().getParentFile().toPath());
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException exception) {
            getLogger().log(Level.SEVERE, "Could not save " + target.getName() + " to " + target, exception);
        }
    }

    public void saveDefaultConfig() {
        if (!configFile.exists()) {
            saveResource("config.yml", false);
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    /** Reads config.yml from the data folder, with the bundled config.yml as defaults. */
    public void reloadConfig() {
        YamlConfiguration loaded = YamlConfiguration.loadConfiguration(configFile);
        InputStream defaults = getResource("config.yml");
        if (defaults != null) {
            try (InputStreamReader reader = new InputStreamReader(defaults, StandardCharsets.UTF_8)) {
                loaded.setDefaults(YamlConfiguration.loadConfiguration(reader));
            } catch (IOException exception) {
                getLogger().log(Level.SEVERE, "Could not read the bundled config.yml", exception);
            }
        }
        config = loaded;
    }

    public void saveConfig() {
        try {
            getConfig().save(configFile);
        } catch (IOException exception) {
            getLogger().log(Level.SEVERE, "Could not save config to " + configFile, exception);
        }
    }

    /** A command this plugin declares in plugin.yml (by name or alias), or null. */
    public PluginCommand getCommand(String name) {
        // Only the name exactly as given is looked up here, whereas Bukkit's JavaPlugin lowercases
        // it and, when that misses or belongs to another plugin, tries again as the lowercased
        // plugin name, a colon and the alias before giving null.
        PluginCommand command = setup.server().getPluginCommand(name);
        return command != null && command.getPlugin() == this ? command : null;
    }

    @Override
    public String toString() {
        return getDescription().getFullName();
    }
}
