/*
 * Reads server health figures straight from Bukkit and the JVM, for use when the spark API cannot
 * be used. Any figure the platform cannot give is reported as -1, which the health report shows as
 * not available.
 */
package Zallero.mPromoCodes.monitoring;

import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;

import org.bukkit.Bukkit;

final class FallbackServerMetricsProvider implements ServerMetricsProvider {
    @Override
    public ServerMetrics snapshot() {
        double tps = firstTps();
        double mspt = safeAverageTickTime();
        double processCpu = -1.0D;
        double systemCpu = -1.0D;
        // The pattern match only succeeds when the JVM exposes the com.sun.management bean;
        // otherwise both CPU figures stay -1.
        if (ManagementFactory.getOperatingSystemMXBean() instanceof OperatingSystemMXBean bean) {
            processCpu = percent(bean.getProcessCpuLoad());
            systemCpu = percent(bean.getCpuLoad());
        }
        // Bukkit gives no 95th percentile tick time, so p95 is -1; spark is reported false.
        return new ServerMetrics(tps, mspt, -1.0D, processCpu, systemCpu, false);
    }

    private double firstTps() {
        double[] values = Bukkit.getTPS();
        // Only the first entry of the TPS array is used; an empty array maps to -1.
        return values.length == 0 ? -1.0D : values[0];
    }

    private double safeAverageTickTime() {
        try {
            return Bukkit.getAverageTickTime();
        } catch (UnsupportedOperationException ignored) {
            return -1.0D;
        }
    }

    private double percent(double fraction) {
        // The bean returns a negative load when it has no reading, so that maps to -1; a load of
        // 0.42 becomes 42.0.
        return fraction < 0.0D ? -1.0D : fraction * 100.0D;
    }
}
