// Stand-in for the plugin manager: @EventHandler methods found by reflection, called when the event type matches.
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

final class StandInPluginManager implements PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method, Class<?> eventType) {
    }

    private final StandInServer server;
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    StandInPluginManager(StandInServer server) {
        this.server = server;
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            // Bukkit throws IllegalPluginAccessException here; this stub throws
            // IllegalStateException.
            throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        }
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            if (!method.isAnnotationPresent(EventHandler.class) || method.isBridge() || method.isSynthetic()) {
                continue;
            }
            Class<?>[] parameters = method.getParameterTypes();
            if (parameters.length != 1 || !Event.class.isAssignableFrom(parameters[0])) {
                plugin.getLogger().severe(plugin.getDescription().getFullName()
                        + " attempted to register an invalid EventHandler method signature \"" + method + "\" in " + listener.getClass());
                continue;
            }
            requireHandlerList(parameters[0]);
            method.setAccessible(true);
            handlers.add(new Handler(plugin, listener, method, parameters[0]));
        }
    }

    /** Each event class (or a superclass) must offer a static getHandlerList(). */
    private static void requireHandlerList(Class<?> eventType) {
        for (Class<?> type = eventType; type != null && type != Event.class; type = type.getSuperclass()) {
            try {
                if (Modifier.isStatic(type.getDeclaredMethod("getHandlerList").getModifiers())) {
                    return;
                }
            } catch (NoSuchMethodException ignored) {
                // keep looking in the superclass
            }
        }
        throw new IllegalStateException("Unable to find handler list for event " + eventType.getName()
                + ". Static getHandlerList method required!");
    }

    @Override
    public void callEvent(Event event) {
        if (event.isAsynchronous() && server.isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered asynchronously.");
        }
        if (!event.isAsynchronous() && !server.isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered synchronously.");
        }
        // Handlers run in registration order, and EventHandler priority and ignoreCancelled are
        // ignored; Bukkit sorts handlers by priority, from LOWEST to MONITOR, and skips cancelled
        // events for handlers marked ignoreCancelled.
        for (Handler handler : handlers) {
            if (!handler.eventType().isInstance(event) || !handler.plugin().isEnabled()) {
                continue;
            }
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException failure) {
                handler.plugin().getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + handler.plugin().getDescription().getFullName(), failure.getCause());
            } catch (IllegalAccessException impossible) {
                throw new IllegalStateException(impossible);
            }
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        server.disablePlugin(plugin);
    }

    void unregister(Plugin plugin) {
        handlers.removeIf(handler -> handler.plugin() == plugin);
    }
}
