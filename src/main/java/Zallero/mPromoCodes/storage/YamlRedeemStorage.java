/*
 * Keeps redeem state in the maps inherited from AbstractCachedRedeemStorage and mirrors it to
 * redeemed.yml in the plugin data folder. initialize reads the file once into those maps. Each
 * state change bumps a revision counter and requests a debounced save on a single daemon writer
 * thread. That save exports a snapshot, writes it to a temporary file and moves it over the old
 * file. It reschedules itself if the revision moved while it ran. close stops the writer, waits up
 * to five seconds, then writes one last snapshot on the calling thread.
 */
package Zallero.mPromoCodes.storage;

import java.io.File;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * YAML backend that writes its state asynchronously.
 */
public final class YamlRedeemStorage extends AbstractCachedRedeemStorage {
    private final JavaPlugin plugin;
    private final File file;
    private final ScheduledExecutorService writer;
    /**
     * Stays set while a save is queued or running, so a burst of changes yields one scheduled
     * write instead of one per change.
     */
    private final AtomicBoolean saveScheduled = new AtomicBoolean();
    /**
     * Bumped on every state change; saveQueued compares it before and after writing to catch
     * changes made during the write.
     */
    private final AtomicLong revision = new AtomicLong();
    /**
     * Serializes writeSnapshot between the writer thread and the final save in close, so the two
     * never write the temporary file at the same time.
     */
    private final Object writeLock = new Object();
    private volatile boolean closing;
    /**
     * Stops close from overwriting the file with the cleared state when initialize did not finish.
     */
    private volatile boolean initialized;

    public YamlRedeemStorage(JavaPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "redeemed.yml");
        // With a single thread, saves run one at a time in submission order; the thread is a
        // daemon, so it does not keep the JVM alive.
        this.writer = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "MPromoCodes-YAML-Writer");
            thread.setDaemon(true);
            return thread;
        });
    }

    @Override
    public void initialize() throws IOException {
        if (!plugin.getDataFolder().exists() && !plugin.getDataFolder().mkdirs()) {
            throw new IOException("Could not create plugin data directory: " + plugin.getDataFolder());
        }
        // A newly created empty file loads as an empty configuration, so a first start ends with
        // no state.
        if (!file.exists() && !file.createNewFile()) {
            throw new IOException("Could not create " + file);
        }

        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.load(file);
        } catch (InvalidConfigurationException exception) {
            throw new IOException("redeemed.yml is not valid YAML", exception);
        }

        // State is cleared before loading, so a repeated initialize replaces the state rather than
        // merging into it.
        synchronized (this) {
            clearState();
            loadPlayers(yaml);
            ConfigurationSection global = yaml.getConfigurationSection("global-uses");
            if (global != null) {
                for (String code : global.getKeys(false)) {
                    // Negative counts are clamped to 0 and zero counts are dropped, so a stored -3
                    // or 0 leaves no entry.
                    int count = Math.max(0, global.getInt(code, 0));
                    if (count > 0) {
                        globalUses.put(normalizeCodeKey(code), count);
                    }
                }
            }
        }
        initialized = true;
    }

    @Override
    public String name() {
        return "YAML";
    }

    @Override
    protected void stateChanged() {
        revision.incrementAndGet();
        scheduleSave();
    }

    @Override
    public void close() {
        // Set first, so scheduleSave ignores any changes arriving during shutdown.
        closing = true;
        writer.shutdown();
        try {
            // Gives a pending write up to five seconds before the writer is stopped; the final
            // save below covers whatever that write missed.
            if (!writer.awaitTermination(5, TimeUnit.SECONDS)) {
                writer.shutdownNow();
            }
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            writer.shutdownNow();
        }
        if (initialized) {
            try {
                // Runs on the calling thread, and writeLock keeps it from overlapping a write the
                // writer thread may still be finishing.
                writeSnapshot(exportSnapshot());
            } catch (IOException exception) {
                plugin.getLogger().severe("[MPromoCodes] Final YAML save failed: " + exception.getMessage());
            }
        }
    }

    /**
     * Accepts two shapes under each top-level key: a plain list of codes, or a section with
     * redeemed, last-use and use-counts children. Blank codes and non-positive values are skipped,
     * so they never enter the maps.
     */
    private void loadPlayers(YamlConfiguration yaml) {
        for (String key : yaml.getKeys(false)) {
            // global-uses sits beside the player keys at the top level, so it is skipped here and
            // read in initialize.
            if (key.equalsIgnoreCase("global-uses")) {
                continue;
            }
            String player = normalizeLegacyPlayerKey(key);
            // A list value carries redeemed codes only, with no times or counts.
            if (yaml.isList(key)) {
                Set<String> codes = new HashSet<>();
                for (String code : yaml.getStringList(key)) {
                    if (code != null && !code.isBlank()) {
                        codes.add(normalizeCodeKey(code));
                    }
                }
                if (!codes.isEmpty()) {
                    redeemed.put(player, codes);
                }
                continue;
            }

            ConfigurationSection section = yaml.getConfigurationSection(key);
            // A scalar value under a top-level key is ignored.
            if (section == null) {
                continue;
            }
            Set<String> codes = new HashSet<>();
            for (String code : section.getStringList("redeemed")) {
                if (code != null && !code.isBlank()) {
                    codes.add(normalizeCodeKey(code));
                }
            }
            if (!codes.isEmpty()) {
                redeemed.put(player, codes);
            }
            ConfigurationSection times = section.getConfigurationSection("last-use");
            if (times != null) {
                Map<String, Long> values = new HashMap<>();
                for (String code : times.getKeys(false)) {
                    long value = times.getLong(code, 0L);
                    if (value > 0L) {
                        values.put(normalizeCodeKey(code), value);
                    }
                }
                if (!values.isEmpty()) {
                    lastRedeemTimes.put(player, values);
                }
            }
            ConfigurationSection counts = section.getConfigurationSection("use-counts");
            if (counts != null) {
                Map<String, Integer> values = new HashMap<>();
                for (String code : counts.getKeys(false)) {
                    int value = counts.getInt(code, 0);
                    if (value > 0) {
                        values.put(normalizeCodeKey(code), value);
                    }
                }
                if (!values.isEmpty()) {
                    playerUseCounts.put(player, values);
                }
            }
        }
    }

    private void scheduleSave() {
        // compareAndSet lets only the first caller of a burst schedule a save; later callers
        // return while that save is pending.
        if (closing || !saveScheduled.compareAndSet(false, true)) {
            return;
        }
        // The debounce delay comes from config, defaults to 1000 ms and is floored at 100 ms, so a
        // setting of 20 gives 100.
        long delay = Math.max(100L, plugin.getConfig().getLong("storage.yaml.save-debounce-ms", 1000L));
        try {
            writer.schedule(this::saveQueued, delay, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException exception) {
            // The flag is reset so a later change can try again; rejection is expected after
            // close, so the warning is logged only when not closing.
            saveScheduled.set(false);
            if (!closing) {
                plugin.getLogger().warning("[MPromoCodes] YAML save could not be scheduled.");
            }
        }
    }

    private void saveQueued() {
        // Read before exporting, so a change made during the write leaves revision different from
        // seen.
        long seen = revision.get();
        try {
            writeSnapshot(exportSnapshot());
        } catch (IOException exception) {
            plugin.getLogger().severe("[MPromoCodes] Failed to save redeemed.yml: " + exception.getMessage());
        } finally {
            // Cleared before the recheck so the rescheduled call is not blocked by this flag. For
            // example, seen 5 and a revision of 7 afterwards queues one more save.
            saveScheduled.set(false);
            if (!closing && revision.get() != seen) {
                scheduleSave();
            }
        }
    }

    private void writeSnapshot(StorageSnapshot snapshot) throws IOException {
        synchronized (writeLock) {
            YamlConfiguration yaml = new YamlConfiguration();
            // Takes the union of keys from three maps, since a player may have times or counts but
            // no redeemed codes.
            Set<String> players = new HashSet<>();
            players.addAll(snapshot.redeemed().keySet());
            players.addAll(snapshot.lastRedeemTimes().keySet());
            players.addAll(snapshot.playerUseCounts().keySet());
            for (String player : players) {
                Set<String> codes = snapshot.redeemed().get(player);
                if (codes != null && !codes.isEmpty()) {
                    List<String> sorted = new ArrayList<>(codes);
                    // Sorted so the file has a stable order, which the snapshot sets lack.
                    sorted.sort(String.CASE_INSENSITIVE_ORDER);
                    yaml.set(player + ".redeemed", sorted);
                }
                Map<String, Long> times = snapshot.lastRedeemTimes().get(player);
                if (times != null) {
                    times.forEach((code, millis) -> yaml.set(player + ".last-use." + code, millis));
                }
                Map<String, Integer> counts = snapshot.playerUseCounts().get(player);
                if (counts != null) {
                    counts.forEach((code, count) -> yaml.set(player + ".use-counts." + code, count));
                }
            }
            snapshot.globalUses().forEach((code, count) -> yaml.set("global-uses." + code, count));

            // Writing to a sibling temporary file and then moving it keeps a failure mid-write
            // from leaving a half-written redeemed.yml.
            File temporary = new File(file.getParentFile(), file.getName() + ".tmp");
            yaml.save(temporary);
            try {
                Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException exception) {
                // Falls back to a plain replace on file systems that cannot move atomically.
                Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
