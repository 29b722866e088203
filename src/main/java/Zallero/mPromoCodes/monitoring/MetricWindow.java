/*
 * Keeps the latest 8,192 duration samples with their record times in a lock-free ring shared by
 * writer threads, and summarizes those recorded within the last N seconds. Each record claims a
 * slot by incrementing a shared cursor, so once full, new samples overwrite the oldest and a
 * window never counts more than 8,192.
 */
package Zallero.mPromoCodes.monitoring;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicLongArray;

/**
 * Fixed-size ring buffer of timestamped duration samples.
 */
final class MetricWindow {
    private static final int CAPACITY = 8_192;

    private final AtomicLong cursor = new AtomicLong();
    private final AtomicLongArray timestamps = new AtomicLongArray(CAPACITY);
    private final AtomicLongArray durations = new AtomicLongArray(CAPACITY);

    void record(long durationNanos) {
        // floorMod keeps the index in range even after the cursor passes Long.MAX_VALUE and turns
        // negative.
        int index = Math.floorMod(cursor.getAndIncrement(), CAPACITY);
        durations.set(index, Math.max(0L, durationNanos));
        // The timestamp is written after the duration; a zero timestamp marks a slot never written
        // and is skipped by snapshot.
        timestamps.set(index, System.nanoTime());
    }

    PluginActivityMonitor.MetricSummary snapshot(int windowSeconds) {
        // Windows under one second are treated as one second.
        long cutoff = System.nanoTime() - Math.max(1, windowSeconds) * 1_000_000_000L;
        long[] samples = new long[CAPACITY];
        int count = 0;
        long total = 0L;
        for (int i = 0; i < CAPACITY; i++) {
            long timestamp = timestamps.get(i);
            if (timestamp == 0L || timestamp < cutoff) {
                continue;
            }
            long duration = durations.get(i);
            samples[count++] = duration;
            total = saturatedAdd(total, duration);
        }
        if (count == 0) {
            return PluginActivityMonitor.MetricSummary.EMPTY;
        }
        Arrays.sort(samples, 0, count);
        // Nearest-rank p95: 20 samples give index ceil(19) - 1 = 18, the 19th smallest; a single
        // sample gives index 0.
        int percentileIndex = Math.max(0, (int) Math.ceil(count * 0.95D) - 1);
        return new PluginActivityMonitor.MetricSummary(
                count,
                nanosToMillis(total) / count,
                nanosToMillis(samples[percentileIndex]),
                nanosToMillis(total)
        );
    }

    private long saturatedAdd(long left, long right) {
        // Caps the sum at Long.MAX_VALUE instead of letting it wrap negative.
        return Long.MAX_VALUE - left < right ? Long.MAX_VALUE : left + right;
    }

    private double nanosToMillis(long nanos) {
        return nanos / 1_000_000.0D;
    }
}
