/*
 * Carries one backend's health report, where -1 in a numeric field marks a metric the backend does
 * not report.
 */
package Zallero.mPromoCodes.storage;

/** Storage availability and backend-specific diagnostics. */
public record StorageHealth(boolean online, String name, double pingMillis,
                            int queued, int queueCapacity, int activeWorkers, int maxWorkers,
                            int poolActive, int poolIdle, int poolWaiting) {
    public static StorageHealth basic(String name) {
        return new StorageHealth(true, name, 0.0D, -1, -1, -1, -1, -1, -1, -1);
    }

    public static StorageHealth offline(String name) {
        return new StorageHealth(false, name, -1.0D, -1, -1, -1, -1, -1, -1, -1);
    }

    /**
     * This is true only when both queue fields were filled in, so it is false for both basic and
     * offline reports.
     */
    public boolean hasQueueMetrics() {
        return queued >= 0 && queueCapacity >= 0;
    }
}
