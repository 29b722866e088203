/*
 * Routes tasks to the Bukkit scheduler that matches the server, chosen once at construction by
 * checking for a Folia class. Player and global tasks are wrapped so their run time is reported to
 * an optional activity monitor; async tasks are not measured. On Paper, a task already on the main
 * thread runs inline instead of waiting for the next tick.
 */
package Zallero.mPromoCodes.util;

import Zallero.mPromoCodes.monitoring.PluginActivityMonitor;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class SchedulerAdapter {
    private final Plugin plugin;
    private final boolean folia;
    private final PluginActivityMonitor activityMonitor;
    /**
     * Holds the nesting depth per thread, so a measured task that synchronously runs another
     * measured task is timed once, not twice.
     */
    private final ThreadLocal<Integer> measurementDepth = ThreadLocal.withInitial(() -> 0);

    public SchedulerAdapter(Plugin plugin) {
        this(plugin, null);
    }

    public SchedulerAdapter(Plugin plugin, PluginActivityMonitor activityMonitor) {
        this.plugin = plugin;
        this.activityMonitor = activityMonitor;
        this.folia = detectFolia();
        plugin.getLogger().info("[MPromoCodes] Scheduler mode: " + (folia ? "Folia" : "Paper"));
    }

    public boolean isFolia() {
        return folia;
    }

    public void runForPlayer(Player player, Runnable task) {
        runForPlayer(player, task, () -> {});
    }

    /**
     * On Folia the task runs on the player's own scheduler, and retired runs instead if the player
     * is removed first or already was. On Paper the task runs at once on the main thread or is moved
     * there.
     */
    public void runForPlayer(Player player, Runnable task, Runnable retired) {
        if (player == null || task == null) {
            return;
        }
        Runnable accounted = measured(task);
        if (folia) {
            // When execute returns false, the player's scheduler did not take the task, so retired
            // is run here on the calling thread.
            if (!player.getScheduler().execute(plugin, accounted, retired, 0L)) {
                retired.run();
            }
        } else {
            if (Bukkit.isPrimaryThread()) {
                accounted.run();
            } else {
                Bukkit.getScheduler().runTask(plugin, accounted);
            }
        }
    }

    public void runGlobal(Runnable task) {
        if (task == null) {
            return;
        }
        Runnable accounted = measured(task);
        if (folia) {
            Bukkit.getGlobalRegionScheduler().execute(plugin, accounted);
        } else if (Bukkit.isPrimaryThread()) {
            accounted.run();
        } else {
            Bukkit.getScheduler().runTask(plugin, accounted);
        }
    }

    public void runAsync(Runnable task) {
        if (task == null) {
            return;
        }
        if (folia) {
            // Folia's async scheduler passes the task a handle, which this wrapper drops.
            Bukkit.getAsyncScheduler().runNow(plugin, ignored -> task.run());
        } else {
            Bukkit.getScheduler().runTaskAsynchronously(plugin, task);
        }
    }

    private boolean detectFolia() {
        try {
            // Loading succeeds only when this Folia class is present, which marks the server as
            // Folia.
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }

    private Runnable measured(Runnable task) {
        if (activityMonitor == null) {
            return task;
        }
        return () -> {
            int depth = measurementDepth.get();
            // This is an inner call, so it runs untimed because the outer wrapper already counts
            // this time.
            if (depth > 0) {
                task.run();
                return;
            }
            long started = System.nanoTime();
            measurementDepth.set(depth + 1);
            try {
                task.run();
            } finally {
                // remove, rather than set(0), also drops the thread-local entry on pooled threads.
                measurementDepth.remove();
                activityMonitor.recordServerThreadTime(System.nanoTime() - started);
            }
        };
    }
}
