// Stand-in for Bukkit's ServicesManager: services that plugins (or tests) register for others to find.
package org.bukkit.plugin;

public interface ServicesManager {
    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);

    /** The highest-priority registration, or null when none is registered. */
    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);
}
