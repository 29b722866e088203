/*
 * Source of one server metrics reading, spark-backed or Bukkit/JVM.
 */
package Zallero.mPromoCodes.monitoring;

interface ServerMetricsProvider {
    ServerMetrics snapshot();
}
