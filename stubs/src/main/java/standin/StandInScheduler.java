// Stand-in for the Bukkit scheduler: runTask waits for the main thread's next tick, async tasks use a worker pool.
package standin;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

final class StandInScheduler implements BukkitScheduler {
    private final ConcurrentLinkedQueue<Task> queue = new ConcurrentLinkedQueue<>();
    private final AtomicInteger ids = new AtomicInteger();
    private final AtomicInteger workerIds = new AtomicInteger();
    private final ExecutorService workers = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Stand-in worker #" + workerIds.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });

    final class Task implements BukkitTask, Runnable {
        private final int id = ids.incrementAndGet();
        private final Plugin plugin;
        private final Runnable body;
        private final boolean sync;
        private volatile boolean cancelled;

        Task(Plugin plugin, Runnable body, boolean sync) {
            this.plugin = plugin;
            this.body = body;
            this.sync = sync;
        }

        @Override
        public void run() {
            if (cancelled || (sync && !plugin.isEnabled())) {
                return;
            }
            try {
                body.run();
            } catch (Throwable error) {
                plugin.getLogger().log(Level.WARNING, "Plugin " + plugin.getDescription().getFullName()
                        + " generated an exception while executing task " + id, error);
            }
        }

        @Override
        public int getTaskId() {
            return id;
        }

        @Override
        public Plugin getOwner() {
            return plugin;
        }

        @Override
        public boolean isSync() {
            return sync;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void cancel() {
            cancelled = true;
            queue.remove(this);
        }
    }

    private static void requireEnabled(Plugin plugin) {
        if (plugin == null || !plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        requireEnabled(plugin);
        Task queued = new Task(plugin, task, true);
        // Queued tasks run only when the harness calls tick(); unlike the Bukkit main loop,
        // nothing here ticks on its own every 50 ms.
        queue.add(queued);
        return queued;
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        requireEnabled(plugin);
        Task async = new Task(plugin, task, false);
        workers.execute(async);
        return async;
    }

    /** Runs the tasks queued before this call; tasks they queue wait for the next tick. */
    void runQueued() {
        for (int pending = queue.size(); pending > 0; pending--) {
            Task task = queue.poll();
            if (task == null) {
                return;
            }
            task.run();
        }
    }

    boolean hasQueued() {
        return !queue.isEmpty();
    }

    void cancelTasks(Plugin plugin) {
        queue.removeIf(task -> task.plugin == plugin);
    }

    ExecutorService workers() {
        return workers;
    }

    void shutdown() {
        queue.clear();
        workers.shutdown();
        try {
            if (!workers.awaitTermination(5, TimeUnit.SECONDS)) {
                workers.shutdownNow();
            }
        } catch (InterruptedException interrupted) {
            workers.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}
