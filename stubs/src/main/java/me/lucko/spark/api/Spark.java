// Stand-in for spark's API entry point: the statistics the plugin polls.
package me.lucko.spark.api;

import me.lucko.spark.api.statistic.StatisticWindow;
import me.lucko.spark.api.statistic.misc.DoubleAverageInfo;
import me.lucko.spark.api.statistic.types.DoubleStatistic;
import me.lucko.spark.api.statistic.types.GenericStatistic;

public interface Spark {
    DoubleStatistic<StatisticWindow.CpuUsage> cpuProcess();

    DoubleStatistic<StatisticWindow.CpuUsage> cpuSystem();

    /** Null where the platform has no ticks. */
    DoubleStatistic<StatisticWindow.TicksPerSecond> tps();

    /** Null where the platform has no ticks. */
    GenericStatistic<DoubleAverageInfo, StatisticWindow.MillisPerTick> mspt();
}
