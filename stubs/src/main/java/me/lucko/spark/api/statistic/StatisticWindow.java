// Stand-in for spark's StatisticWindow: the time windows a statistic is polled over.
package me.lucko.spark.api.statistic;

import java.time.Duration;

public interface StatisticWindow {
    Duration length();

    enum CpuUsage implements StatisticWindow {
        SECONDS_10(Duration.ofSeconds(10)), MINUTES_1(Duration.ofMinutes(1)), MINUTES_15(Duration.ofMinutes(15));

        private final Duration length;

        CpuUsage(Duration length) {
            this.length = length;
        }

        @Override
        public Duration length() {
            return length;
        }
    }

    enum TicksPerSecond implements StatisticWindow {
        SECONDS_5(Duration.ofSeconds(5)), SECONDS_10(Duration.ofSeconds(10)), MINUTES_1(Duration.ofMinutes(1)),
        MINUTES_5(Duration.ofMinutes(5)), MINUTES_15(Duration.ofMinutes(15));

        private final Duration length;

        TicksPerSecond(Duration length) {
            this.length = length;
        }

        @Override
        public Duration length() {
            return length;
        }
    }

    enum MillisPerTick implements StatisticWindow {
        SECONDS_10(Duration.ofSeconds(10)), MINUTES_1(Duration.ofMinutes(1));

        private final Duration length;

        MillisPerTick(Duration length) {
            this.length = length;
        }

        @Override
        public Duration length() {
            return length;
        }
    }
}
