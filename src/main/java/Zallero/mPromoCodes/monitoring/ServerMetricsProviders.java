/*
 * Chooses the server metrics source: spark when enabled in config and registered as a Bukkit
 * service, otherwise the Bukkit/JVM fallback.
 */
package Zallero.mPromoCodes.monitoring;

import me.lucko.spark.api.Spark;

import org.bukkit.Bukkit;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

final class ServerMetricsProviders {
    private ServerMetricsProviders() {
    }

    static ServerMetricsProvider create(JavaPlugin plugin) {
        if (plugin.getConfig().getBoolean("monitoring.spark-integration", true)) {
            try {
                RegisteredServiceProvider<Spark> registration = Bukkit.getServicesManager().getRegistration(Spark.class);
                if (registration != null) {
                    plugin.getLogger().info("[MPromoCodes] Health monitoring is using the spark API.");
                    return new SparkServerMetricsProvider(registration.getProvider());
                }
            } catch (LinkageError | RuntimeException exception) {
                plugin.getLogger().warning("[MPromoCodes] spark API is unavailable; using Paper/JVM metrics: " + exception.getMessage());
            }
        }
        return new FallbackServerMetricsProvider();
    }
}
