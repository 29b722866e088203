/*
 * Builds and sends the health report for a command sender. sendReport checks the monitoring
 * switch, then capture gathers server, memory, plugin-activity and webhook figures at once and
 * asks storage for its health asynchronously, waiting at most three seconds. The finished snapshot
 * is handed back through the scheduler to the sender's context, where render turns each figure
 * into localized lines colored by warning and critical thresholds. Values that are negative, NaN
 * or infinite are shown as not available.
 */
package Zallero.mPromoCodes.monitoring;

import Zallero.mPromoCodes.MPromoCodes;
import Zallero.mPromoCodes.localization.LocalizationService;
import Zallero.mPromoCodes.storage.RedeemStorage;
import Zallero.mPromoCodes.storage.StorageHealth;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class HealthMonitoringService {
    private final MPromoCodes plugin;
    private final RedeemStorage storage;
    private final PluginActivityMonitor activityMonitor;
    /**
     * Volatile so that a provider swapped in by reload is seen by reports started on other
     * threads.
     */
    private volatile ServerMetricsProvider serverMetricsProvider;

    public HealthMonitoringService(MPromoCodes plugin, RedeemStorage storage, PluginActivityMonitor activityMonitor) {
        this.plugin = plugin;
        this.storage = storage;
        this.activityMonitor = activityMonitor;
        // The provider must exist before the first report, so the constructor picks it right away.
        reload();
    }

    /**
     * Picks spark or the fallback again from the current config, so a changed
     * monitoring.spark-integration setting takes effect.
     */
    public void reload() {
        this.serverMetricsProvider = ServerMetricsProviders.create(plugin);
    }

    public void sendReport(CommandSender sender) {
        LocalizationService lang = plugin.getLocalization();
        if (!plugin.getConfig().getBoolean("monitoring.enabled", true)) {
            lang.send(sender, "health.disabled");
            return;
        }
        lang.send(sender, "health.checking");
        // The storage future may complete on any thread, so the reply is run through the scheduler
        // for the player, or globally for any other sender, before the sender is messaged.
        capture().whenComplete((snapshot, error) -> runForSender(sender, () -> {
            // A null snapshot with no error still counts as a failure; rootMessage then yields
            // unknown error.
            if (error != null || snapshot == null) {
                lang.send(sender, "health.failed", Map.of("error", rootMessage(error)));
                return;
            }
            render(sender, snapshot);
        }));
    }

    private CompletableFuture<HealthSnapshot> capture() {
        ServerMetrics server;
        try {
            // A failing provider, including a LinkageError from absent spark classes, is replaced
            // by a fresh Bukkit/JVM reading so the report still goes out.
            server = serverMetricsProvider.snapshot();
        } catch (LinkageError | RuntimeException exception) {
            plugin.getLogger().warning("[MPromoCodes] Server metrics collection failed; using fallback: " + rootMessage(exception));
            server = new FallbackServerMetricsProvider().snapshot();
        }
        // The activity window is at least 10 seconds; a configured 5 becomes 10.
        int window = Math.max(10, plugin.getConfig().getInt("monitoring.sample-window-seconds", 60));
        PluginActivityMonitor.ActivitySnapshot activity = activityMonitor.snapshot(window);
        Runtime runtime = Runtime.getRuntime();
        // Used memory is the heap the JVM has claimed minus its free part, measured against the
        // maximum heap.
        long usedMemory = runtime.totalMemory() - runtime.freeMemory();
        long maxMemory = runtime.maxMemory();
        // Storage is filled with an offline placeholder here and replaced once storage answers.
        // Memory percent is used over max: 512 MB of 2048 MB gives 25.0; a non-positive max gives
        // 0.
        HealthSnapshot base = new HealthSnapshot(
                server,
                activity,
                StorageHealth.offline(storage.name()),
                bytesToMb(usedMemory),
                bytesToMb(maxMemory),
                maxMemory <= 0 ? 0.0D : (usedMemory * 100.0D) / maxMemory,
                plugin.getPromoCodeRegistry().all().size(),
                plugin.getPromoCodeService().pendingCount(),
                plugin.getDiscordWebhookService().isConfiguredAndEnabled(),
                plugin.getDiscordWebhookService().inFlightCount(),
                plugin.getDiscordWebhookService().capacity()
        );
        // If the storage check fails or takes over three seconds, storage shows as offline instead
        // of the whole report failing; every other field is copied unchanged next to the storage
        // result.
        return storage.health()
                .orTimeout(3, TimeUnit.SECONDS)
                .exceptionally(error -> StorageHealth.offline(storage.name()))
                .thenApply(storageHealth -> new HealthSnapshot(
                        base.server(),
                        base.activity(),
                        storageHealth,
                        base.usedMemoryMb(),
                        base.maxMemoryMb(),
                        base.memoryPercent(),
                        base.loadedCodes(),
                        base.pendingPlayers(),
                        base.webhookEnabled(),
                        base.webhookInFlight(),
                        base.webhookCapacity()
                ));
    }

    /**
     * Sends the lines in a fixed order from header to footer; each placeholder is already a
     * localized, status-colored string or a raw number.
     */
    private void render(CommandSender sender, HealthSnapshot snapshot) {
        LocalizationService lang = plugin.getLocalization();
        ServerMetrics server = snapshot.server();
        PluginActivityMonitor.ActivitySnapshot activity = snapshot.activity();

        lang.send(sender, "health.header");
        // TPS uses lowerThreshold because lower is worse: with defaults 18 and 15, 19.5 is good,
        // 16 is warning and 15 is critical. Average and p95 tick time share one mspt threshold
        // pair.
        lang.send(sender, "health.server", Map.of(
                "tps", lowerThreshold(
                        sender,
                        server.tps(),
                        setting("tps-warning", 18.0D),
                        setting("tps-critical", 15.0D),
                        2
                ),
                "mspt_avg", threshold(
                        sender,
                        server.msptAverage(),
                        setting("mspt-warning", 40.0D),
                        setting("mspt-critical", 50.0D),
                        2
                ),
                "mspt_p95", threshold(
                        sender,
                        server.msptP95(),
                        setting("mspt-warning", 40.0D),
                        setting("mspt-critical", 50.0D),
                        2
                )
        ));
        // Both CPU figures share one threshold pair; the source line tells whether spark supplied
        // the figures.
        lang.send(sender, "health.cpu", Map.of(
                "process_cpu", threshold(
                        sender,
                        server.processCpuPercent(),
                        setting("cpu-warning-percent", 80.0D),
                        setting("cpu-critical-percent", 95.0D),
                        1
                ),
                "system_cpu", threshold(
                        sender,
                        server.systemCpuPercent(),
                        setting("cpu-warning-percent", 80.0D),
                        setting("cpu-critical-percent", 95.0D),
                        1
                ),
                "source", lang.text(sender, server.spark() ? "health.spark-available" : "health.spark-unavailable")
        ));
        // Memory thresholds are fixed at 85 and 95 percent rather than read from config.
        lang.send(sender, "health.memory", Map.of(
                "used_memory", snapshot.usedMemoryMb(),
                "max_memory", snapshot.maxMemoryMb(),
                "memory_percent", threshold(sender, snapshot.memoryPercent(), 85.0D, 95.0D, 1)
        ));
        lang.send(sender, "health.plugin-header", Map.of("window", activity.windowSeconds()));
        lang.send(sender, "health.activity", Map.of(
                "redeems", activity.attempts(),
                "success", activity.successes(),
                "failed", activity.failures()
        ));
        // The share is server-thread time over the window length; by default 1 percent is a
        // warning and 3 percent critical.
        lang.send(sender, "health.plugin-time", Map.of(
                "main_share", threshold(
                        sender,
                        activity.serverThreadSharePercent(),
                        setting("plugin-main-thread-warning-percent", 1.0D),
                        setting("plugin-main-thread-critical-percent", 3.0D),
                        3
                ),
                "main_time", number(activity.serverThreadMillis(), 2)
        ));
        lang.send(sender, "health.latency", latencyPlaceholders(sender, activity));
        renderStorage(sender, snapshot.storage());
        lang.send(sender, "health.webhook", Map.of(
                "status", lang.text(sender, snapshot.webhookEnabled() ? "health.status-enabled" : "health.status-disabled"),
                "in_flight", snapshot.webhookInFlight(),
                "capacity", snapshot.webhookCapacity()
        ));
        lang.send(sender, "health.codes", Map.of(
                "codes", snapshot.loadedCodes(),
                "pending", snapshot.pendingPlayers(),
                "locale", Objects.requireNonNullElse(plugin.getConfig().getString("localization.default-locale"), "en_US")
        ));
        lang.send(sender, "health.footer");
    }

    /**
     * Only storage latency is judged against the storage p95 limits; redeem and reward timings are
     * shown as good or not available. The limits are passed to every call but used only for
     * storage.
     */
    private Map<String, Object> latencyPlaceholders(CommandSender sender, PluginActivityMonitor.ActivitySnapshot activity) {
        double warning = setting("storage-p95-warning-ms", 50.0D);
        double critical = setting("storage-p95-critical-ms", 200.0D);
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("redeem_avg", metric(sender, activity.redeem(), false, false, warning, critical));
        values.put("redeem_p95", metric(sender, activity.redeem(), true, false, warning, critical));
        values.put("storage_avg", metric(sender, activity.storage(), false, true, warning, critical));
        values.put("storage_p95", metric(sender, activity.storage(), true, true, warning, critical));
        values.put("reward_avg", metric(sender, activity.rewards(), false, false, warning, critical));
        values.put("reward_p95", metric(sender, activity.rewards(), true, false, warning, critical));
        return values;
    }

    /**
     * Returns not available when no samples fell in the window, otherwise the average or p95 in
     * milliseconds.
     */
    private String metric(
            CommandSender sender,
            PluginActivityMonitor.MetricSummary summary,
            boolean p95,
            boolean applyThreshold,
            double warning,
            double critical
    ) {
        if (summary.count() == 0) {
            return notAvailable(sender);
        }
        double value = p95 ? summary.p95Millis() : summary.averageMillis();
        return applyThreshold
                ? threshold(sender, value, warning, critical, 2)
                : good(sender, number(value, 2));
    }

    /**
     * A ping below zero means none was measured. The queue line appears only when storage reports
     * queue metrics, and negative pool counts show as not available.
     */
    private void renderStorage(CommandSender sender, StorageHealth health) {
        LocalizationService lang = plugin.getLocalization();
        lang.send(sender, "health.storage", Map.of(
                "status", lang.text(sender, health.online() ? "health.status-online" : "health.status-offline"),
                "name", health.name(),
                "ping", health.pingMillis() < 0.0D ? notAvailable(sender) : number(health.pingMillis(), 2)
        ));
        if (health.hasQueueMetrics()) {
            lang.send(sender, "health.storage-queue", Map.of(
                    "queued", health.queued(),
                    "capacity", health.queueCapacity(),
                    "active_workers", health.activeWorkers(),
                    "max_workers", health.maxWorkers(),
                    "pool_active", displayMetric(sender, health.poolActive()),
                    "pool_idle", displayMetric(sender, health.poolIdle()),
                    "pool_waiting", displayMetric(sender, health.poolWaiting())
            ));
        }
    }

    /**
     * Higher is worse here: at or above critical is critical, at or above warning is warning. With
     * mspt limits 40 and 50, 45.3 is warning and 50.0 critical.
     */
    private String threshold(CommandSender sender, double value, double warning, double critical, int decimals) {
        if (!Double.isFinite(value) || value < 0.0D) {
            return notAvailable(sender);
        }
        String path = value >= critical
                ? "health.status-critical"
                : value >= warning ? "health.status-warning" : "health.status-good";
        return plugin.getLocalization().text(sender, path, Map.of("value", number(value, decimals)));
    }

    /**
     * Mirror of threshold for figures where lower is worse; a value equal to a limit already
     * counts as that level.
     */
    private String lowerThreshold(CommandSender sender, double value, double warning, double critical, int decimals) {
        if (!Double.isFinite(value) || value < 0.0D) {
            return notAvailable(sender);
        }
        String path = value <= critical
                ? "health.status-critical"
                : value <= warning ? "health.status-warning" : "health.status-good";
        return plugin.getLocalization().text(sender, path, Map.of("value", number(value, decimals)));
    }

    /**
     * number returns the literal N/A for bad input, so that marker is swapped for the localized
     * not-available text instead of being colored as good.
     */
    private String good(CommandSender sender, String value) {
        if (value.equals("N/A") || value.equals(notAvailable(sender))) {
            return notAvailable(sender);
        }
        return plugin.getLocalization().text(sender, "health.status-good", Map.of("value", value));
    }

    /**
     * Locale.ROOT keeps a dot as the decimal sign whatever the server locale; 3.14159 with 2
     * decimals gives 3.14.
     */
    private String number(double value, int decimals) {
        if (!Double.isFinite(value) || value < 0.0D) {
            return "N/A";
        }
        return String.format(Locale.ROOT, "%." + decimals + "f", value);
    }

    private Object displayMetric(CommandSender sender, int value) {
        return value < 0 ? notAvailable(sender) : value;
    }

    private String notAvailable(CommandSender sender) {
        return plugin.getLocalization().text(sender, "health.not-available");
    }

    private double setting(String key, double fallback) {
        return plugin.getConfig().getDouble("monitoring.thresholds." + key, fallback);
    }

    /**
     * Integer division drops the remainder: 1,572,864 bytes gives 1 MB, and negative input gives
     * 0.
     */
    private long bytesToMb(long bytes) {
        return Math.max(0L, bytes) / (1024L * 1024L);
    }

    private void runForSender(CommandSender sender, Runnable action) {
        if (sender instanceof Player player) {
            plugin.getSchedulerAdapter().runForPlayer(player, action);
        } else {
            plugin.getSchedulerAdapter().runGlobal(action);
        }
    }

    /**
     * Walks to the deepest cause, stopping at a self-referencing cause, and uses the class name
     * when that cause has no message.
     */
    private String rootMessage(Throwable throwable) {
        if (throwable == null) {
            return "unknown error";
        }
        Throwable current = throwable;
        while (current.getCause() != null && current.getCause() != current) {
            current = current.getCause();
        }
        return current.getMessage() == null ? current.getClass().getSimpleName() : current.getMessage();
    }
}
