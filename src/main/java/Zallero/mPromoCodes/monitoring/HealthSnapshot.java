/*
 * Immutable bundle of every figure one health report shows, built by capture and read by render;
 * memory is in megabytes.
 */
package Zallero.mPromoCodes.monitoring;

import Zallero.mPromoCodes.storage.StorageHealth;

record HealthSnapshot(
        ServerMetrics server,
        PluginActivityMonitor.ActivitySnapshot activity,
        StorageHealth storage,
        long usedMemoryMb,
        long maxMemoryMb,
        double memoryPercent,
        int loadedCodes,
        int pendingPlayers,
        boolean webhookEnabled,
        int webhookInFlight,
        int webhookCapacity
) {
}
