// Stand-in for spark's DoubleAverageInfo: summary of a window of samples.
package me.lucko.spark.api.statistic.misc;

public interface DoubleAverageInfo {
    double mean();

    double percentile95th();
}
