// Stand-in server internals: what a JavaPlugin gets from the server that loads it, and its enabled state.
package standin;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public final class PluginSetup {
    private static final ThreadLocal<PluginSetup> LOADING = new ThreadLocal<>();

    private final StandInServer server;
    private final PluginDescriptionFile description;
    private final File dataFolder;
    private final ClassLoader classLoader;
    private final Logger logger;
    private volatile boolean enabled;
    private JavaPlugin plugin;

    PluginSetup(StandInServer server, PluginDescriptionFile description, File dataFolder, ClassLoader classLoader) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.classLoader = classLoader;
        this.logger = new StandInLogger(description.getName(), server);
    }

    /** Called by JavaPlugin's constructor; fails unless the stand-in server is instantiating that plugin. */
    public static PluginSetup claim(JavaPlugin plugin) {
        PluginSetup setup = LOADING.get();
        // Bukkit ties this check to the plugin's class loader, but here it is tied to the loading
        // thread. A second plugin in one load fails in both.
        if (setup == null || setup.plugin != null) {
            throw new IllegalStateException("JavaPlugin " + plugin.getClass().getName()
                    + " must be created by the stand-in server (StandInServer.loadPlugin)");
        }
        setup.plugin = plugin;
        return setup;
    }

    JavaPlugin instantiate(Class<? extends JavaPlugin> mainClass) throws ReflectiveOperationException {
        LOADING.set(this);
        try {
            mainClass.getDeclaredConstructor().newInstance();
        } finally {
            LOADING.remove();
        }
        return plugin;
    }

    public StandInServer server() {
        return server;
    }

    public PluginDescriptionFile description() {
        return description;
    }

    public File dataFolder() {
        return dataFolder;
    }

    public ClassLoader classLoader() {
        return classLoader;
    }

    public Logger logger() {
        return logger;
    }

    public boolean isEnabled() {
        return enabled;
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
