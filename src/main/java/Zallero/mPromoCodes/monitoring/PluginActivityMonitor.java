/*
 * Collects plugin activity in separate sliding windows. Attempts, successes and failures are
 * stored as zero-length samples, so only their counts matter, while latencies and server-thread
 * time keep real durations in nanoseconds. snapshot reads every window over the same period and
 * reports counts, latency summaries and how much of that period the plugin spent on the server
 * thread.
 */
package Zallero.mPromoCodes.monitoring;

public final class PluginActivityMonitor {
    private final MetricWindow attempts = new MetricWindow();
    private final MetricWindow successes = new MetricWindow();
    private final MetricWindow failures = new MetricWindow();
    private final MetricWindow redeemLatency = new MetricWindow();
    private final MetricWindow storageLatency = new MetricWindow();
    private final MetricWindow rewardLatency = new MetricWindow();
    private final MetricWindow serverThreadTime = new MetricWindow();

    public void recordAttempt() {
        attempts.record(0L);
    }

    public void recordSuccess() {
        successes.record(0L);
    }

    public void recordFailure() {
        failures.record(0L);
    }

    public void recordRedeemLatency(long nanos) {
        redeemLatency.record(nanos);
    }

    public void recordStorageLatency(long nanos) {
        storageLatency.record(nanos);
    }

    public void recordRewardLatency(long nanos) {
        rewardLatency.record(nanos);
    }

    public void recordServerThreadTime(long nanos) {
        serverThreadTime.record(nanos);
    }

    public ActivitySnapshot snapshot(int windowSeconds) {
        // A window below one second becomes one, so the share below never divides by zero.
        int safeWindow = Math.max(1, windowSeconds);
        MetricSummary thread = serverThreadTime.snapshot(safeWindow);
        // Share of wall time: 300 ms of server-thread work in a 60-second window gives 300 / 60000
        // * 100 = 0.5 percent.
        double share = (thread.totalMillis() / (safeWindow * 1000.0D)) * 100.0D;
        return new ActivitySnapshot(
                safeWindow,
                attempts.snapshot(safeWindow).count(),
                successes.snapshot(safeWindow).count(),
                failures.snapshot(safeWindow).count(),
                redeemLatency.snapshot(safeWindow),
                storageLatency.snapshot(safeWindow),
                rewardLatency.snapshot(safeWindow),
                thread.totalMillis(),
                share
        );
    }

    public record ActivitySnapshot(
            int windowSeconds,
            long attempts,
            long successes,
            long failures,
            MetricSummary redeem,
            MetricSummary storage,
            MetricSummary rewards,
            double serverThreadMillis,
            double serverThreadSharePercent
    ) {
    }

    public record MetricSummary(long count, double averageMillis, double p95Millis, double totalMillis) {
        /**
         * Returned when a window holds no samples; its zero count is what makes the report show
         * not available.
         */
        static final MetricSummary EMPTY = new MetricSummary(0L, 0.0D, 0.0D, 0.0D);
    }
}
