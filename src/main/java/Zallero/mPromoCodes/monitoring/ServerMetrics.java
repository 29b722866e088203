/*
 * Server-wide figures from one provider; -1 means unavailable, spark marks the source.
 */
package Zallero.mPromoCodes.monitoring;

public record ServerMetrics(
        double tps,
        double msptAverage,
        double msptP95,
        double processCpuPercent,
        double systemCpuPercent,
        boolean spark
) {
}
