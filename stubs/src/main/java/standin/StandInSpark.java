// Stand-in for the spark plug-in's service: measures this JVM and the stand-in server and reports the
// figures in spark's units (CPU usage as a fraction from 0 to 1, ticks per second, milliseconds per tick).
// Every window reads the same recent figures; a CPU figure the JVM cannot read stays negative.
package standin;

import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;

import me.lucko.spark.api.Spark;
import me.lucko.spark.api.statistic.StatisticWindow;
import me.lucko.spark.api.statistic.misc.DoubleAverageInfo;
import me.lucko.spark.api.statistic.types.DoubleStatistic;
import me.lucko.spark.api.statistic.types.GenericStatistic;

final class StandInSpark implements Spark {
    private final StandInServer server;
    private final OperatingSystemMXBean os = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();

    StandInSpark(StandInServer server) {
        this.server = server;
        // The JVM measures CPU load since the previous read, so this first read starts the measurement.
        os.getProcessCpuLoad();
        os.getCpuLoad();
    }

    @Override
    public DoubleStatistic<StatisticWindow.CpuUsage> cpuProcess() {
        return window -> os.getProcessCpuLoad();
    }

    @Override
    public DoubleStatistic<StatisticWindow.CpuUsage> cpuSystem() {
        return window -> os.getCpuLoad();
    }

    @Override
    public DoubleStatistic<StatisticWindow.TicksPerSecond> tps() {
        return window -> server.getTPS()[0];
    }

    @Override
    public GenericStatistic<DoubleAverageInfo, StatisticWindow.MillisPerTick> mspt() {
        return window -> {
            double mean = server.getAverageTickTime();
            double p95 = server.tickMillisPercentile95();
            return new DoubleAverageInfo() {
                @Override
                public double mean() {
                    return mean;
                }

                @Override
                public double percentile95th() {
                    return p95;
                }
            };
        };
    }
}
