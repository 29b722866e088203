/*
 * Reads tick rate, tick time and CPU load from the spark API: TPS over the last 10 seconds, mean
 * and 95th-percentile tick time over one minute, and CPU over one minute. Missing TPS or tick-time
 * statistics become -1, and the result is flagged as spark-sourced.
 */
package Zallero.mPromoCodes.monitoring;

import me.lucko.spark.api.Spark;
import me.lucko.spark.api.statistic.StatisticWindow;
import me.lucko.spark.api.statistic.misc.DoubleAverageInfo;

final class SparkServerMetricsProvider implements ServerMetricsProvider {
    private final Spark spark;

    SparkServerMetricsProvider(Spark spark) {
        this.spark = spark;
    }

    @Override
    public ServerMetrics snapshot() {
        // A null statistic from spark maps to -1, which the report shows as not available.
        double tps = spark.tps() == null ? -1.0D : spark.tps().poll(StatisticWindow.TicksPerSecond.SECONDS_10);
        DoubleAverageInfo mspt = spark.mspt() == null
                ? null
                : spark.mspt().poll(StatisticWindow.MillisPerTick.MINUTES_1);
        double average = mspt == null ? -1.0D : mspt.mean();
        double p95 = mspt == null ? -1.0D : mspt.percentile95th();
        // spark polls CPU usage as a fraction from 0 to 1; the report is in percent.
        double processCpu = spark.cpuProcess().poll(StatisticWindow.CpuUsage.MINUTES_1) * 100.0D;
        double systemCpu = spark.cpuSystem().poll(StatisticWindow.CpuUsage.MINUTES_1) * 100.0D;
        return new ServerMetrics(tps, average, p95, processCpu, systemCpu, true);
    }
}
