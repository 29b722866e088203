/*
 * Tracks failed code redemptions per player UUID and turns them into a short cooldown after each
 * failure and a timed block once failures reach a limit. Settings come from the plugin config at
 * construction and on every reload, and durations are checked against a ten-year ceiling. Callers
 * check isBlocked and isFailedAttemptOnCooldown before an attempt, then report the result through
 * registerFailedAttempt or registerSuccess. Per-player records sit in a concurrent map, each
 * record is guarded by synchronizing on itself, and stale records are pruned at most once a
 * minute.
 */
package Zallero.mPromoCodes.protection;

import Zallero.mPromoCodes.MPromoCodes;
import Zallero.mPromoCodes.util.TimeUtil;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.entity.Player;

public final class AntiSpamManager {

    /**
     * Mutable per-player state, read and written only inside synchronized(data) blocks; times are
     * epoch milliseconds, and a blockedUntil of 0 means not blocked.
     */
    private final static class AttemptData {
        private int failedAttempts;
        private long lastFailedAttempt;
        private long blockedUntil;
        private long lastTouched;
    }

    private final MPromoCodes plugin;
    private final Map<UUID, AttemptData> attempts = new ConcurrentHashMap<>();
    /**
     * Epoch time of the next allowed prune; it starts at 0, so the first call that reaches
     * cleanupIfDue prunes at once.
     */
    private final AtomicLong nextCleanupAt = new AtomicLong();

    private volatile boolean enabled;
    private volatile boolean resetOnSuccess;
    private volatile int maxFailedAttempts;
    private volatile long failedAttemptCooldownMillis;
    private volatile long blockTimeMillis;

    /**
     * Ceiling of 3650 days for configured durations, which also keeps now plus the block time
     * within long range.
     */
    private static final long MAX_DURATION_MILLIS = TimeUnit.DAYS.toMillis(3650);

    public AntiSpamManager(MPromoCodes plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        this.enabled = plugin.getConfig().getBoolean("anti-spam.enabled", true);
        this.resetOnSuccess = plugin.getConfig().getBoolean("anti-spam.reset-on-success", true);
        // Clamped to at least 1, so a zero or negative setting blocks on the first failure instead
        // of never.
        this.maxFailedAttempts = Math.max(1, plugin.getConfig().getInt("anti-spam.max-failed-attempts", 5));
        this.failedAttemptCooldownMillis = validDuration(
                plugin.getConfig().getString("anti-spam.failed-attempt-cooldown", "3s"),
                3_000L
        );
        this.blockTimeMillis = validDuration(
                plugin.getConfig().getString("anti-spam.block-time", "1m"),
                TimeUnit.MINUTES.toMillis(1)
        );
        // Disabling drops every count and block, so re-enabling starts all players from zero.
        if (!enabled) {
            attempts.clear();
        }
    }

    /**
     * An expired block is lifted here rather than by a timer: once now reaches blockedUntil, both
     * the block and the failure count reset, so counting restarts at 1; updating lastTouched keeps
     * the record from being pruned while in use.
     */
    public boolean isBlocked(Player player) {
        if (!enabled) {
            return false;
        }
        cleanupIfDue();

        AttemptData data = attempts.get(player.getUniqueId());
        if (data == null) {
            return false;
        }

        long now = System.currentTimeMillis();
        synchronized (data) {
            data.lastTouched = now;
            if (data.blockedUntil <= 0) {
                return false;
            }
            if (now >= data.blockedUntil) {
                data.blockedUntil = 0;
                data.failedAttempts = 0;
                return false;
            }
            return true;
        }
    }

    /**
     * Ignores the enabled flag; for example, blockedUntil 10000 at now 7500 gives 2500, and a past
     * or zero blockedUntil gives 0.
     */
    public long getRemainingBlockTime(Player player) {
        AttemptData data = attempts.get(player.getUniqueId());
        if (data == null) {
            return 0;
        }

        synchronized (data) {
            return Math.max(data.blockedUntil - System.currentTimeMillis(), 0);
        }
    }

    /**
     * True while less than the cooldown has passed since the last failure: with a 3000 ms
     * cooldown, a failure at 1000 and now 3500, the gap is 2500, so the player is still on
     * cooldown.
     */
    public boolean isFailedAttemptOnCooldown(Player player) {
        if (!enabled || failedAttemptCooldownMillis <= 0) {
            return false;
        }

        AttemptData data = attempts.get(player.getUniqueId());
        if (data == null) {
            return false;
        }

        synchronized (data) {
            return System.currentTimeMillis() - data.lastFailedAttempt < failedAttemptCooldownMillis;
        }
    }

    public long getRemainingFailedAttemptCooldown(Player player) {
        AttemptData data = attempts.get(player.getUniqueId());
        if (data == null) {
            return 0;
        }

        synchronized (data) {
            // With the same numbers this returns 3000 - 2500 = 500, and 0 once the gap exceeds the
            // cooldown.
            return Math.max(failedAttemptCooldownMillis - (System.currentTimeMillis() - data.lastFailedAttempt), 0);
        }
    }

    /**
     * computeIfAbsent creates the record atomically, so two concurrent first failures share one
     * counter; every failure at or past the limit sets blockedUntil to now plus the block time,
     * e.g. the fifth of five at 100000 with a 60000 block gives 160000.
     */
    public void registerFailedAttempt(Player player) {
        if (!enabled) {
            return;
        }

        long now = System.currentTimeMillis();
        AttemptData data = attempts.computeIfAbsent(player.getUniqueId(), ignored -> new AttemptData());
        synchronized (data) {
            data.failedAttempts++;
            data.lastFailedAttempt = now;
            data.lastTouched = now;
            if (data.failedAttempts >= maxFailedAttempts) {
                data.blockedUntil = Math.addExact(now, blockTimeMillis);
            }
        }
        // Pruning runs after the update, so the record just touched is never old enough to be
        // removed.
        cleanupIfDue();
    }

    /**
     * Removes the whole record, so the cooldown and any block are also cleared; this happens even
     * while anti-spam is disabled.
     */
    public void registerSuccess(Player player) {
        if (resetOnSuccess) {
            attempts.remove(player.getUniqueId());
        }
    }

    /**
     * compareAndSet lets only one thread claim each minute's slot, so threads that lose the race
     * return without pruning. Retention is twice the longer of block time and cooldown, and at
     * least one minute: a 1 m block and a 3 s cooldown give 120000 ms. A record is dropped only
     * when it is not blocked and has gone untouched for longer than that.
     */
    private void cleanupIfDue() {
        long now = System.currentTimeMillis();
        long scheduled = nextCleanupAt.get();
        if (now < scheduled || !nextCleanupAt.compareAndSet(scheduled, now + 60_000L)) {
            return;
        }
        long longestDuration = Math.max(blockTimeMillis, failedAttemptCooldownMillis);
        long retention = Math.max(60_000L, longestDuration * 2L);
        attempts.entrySet().removeIf(entry -> {
            AttemptData data = entry.getValue();
            synchronized (data) {
                return now >= data.blockedUntil && now - data.lastTouched > retention;
            }
        });
    }

    /**
     * A parse result of zero or below, or one above the ceiling, logs a warning and uses the
     * fallback.
     */
    private long validDuration(String raw, long fallback) {
        long parsed = TimeUtil.parseDurationMillis(raw);
        if (parsed <= 0 || parsed > MAX_DURATION_MILLIS) {
            plugin.getLogger().warning("[MPromoCodes] Invalid anti-spam duration '" + raw + "'; using " + fallback + "ms.");
            return fallback;
        }
        return parsed;
    }
}
