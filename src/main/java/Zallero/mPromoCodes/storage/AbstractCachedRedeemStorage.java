/*
 * Keeps redeem state in four maps for backends that persist it themselves. redeem checks the
 * global limit, the per-player limit, once-per-player and the cooldown in that order, then raises
 * the counters and calls stateChanged. Reads treat a code found only in the redeemed set as one
 * use. reloadSettings and importLegacySnapshot both go through merge, which only raises stored
 * values. Callers set the case rule before loading, as StorageFactory does by calling
 * reloadSettings ahead of initialize.
 */
package Zallero.mPromoCodes.storage;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * In-memory redeem state for backends that persist it themselves. Players are keyed by lower-cased
 * name, codes by {@link #normalizeCodeKey}. Every access holds this object's monitor, and every
 * change ends with {@link #stateChanged()}.
 */
public abstract class AbstractCachedRedeemStorage implements RedeemStorage {

    /** Player to codes redeemed at least once; the older layout kept only this. */
    protected final Map<String, Set<String>> redeemed = new HashMap<>();
    /**
     * Player, then code, to the epoch-millisecond time of the latest redeem; redeem reads it for
     * the cooldown.
     */
    protected final Map<String, Map<String, Long>> lastRedeemTimes = new HashMap<>();
    /**
     * Code to total redeems, counted only for codes with a global limit of 0 or more.
     */
    protected final Map<String, Integer> globalUses = new HashMap<>();
    /**
     * Player, then code, to the use count; a code with no count here but present in redeemed
     * counts as one use.
     */
    protected final Map<String, Map<String, Integer>> playerUseCounts = new HashMap<>();

    /**
     * Starts true, so keys are upper-cased until reloadSettings(false) is called.
     */
    private boolean caseInsensitiveCodes = true;

    /** Called with the monitor held after every change, so the subclass can persist it. */
    protected abstract void stateChanged();

    /**
     * Same rules, order and results as SqlRedeemStorage.redeemTransaction: global limit,
     * per-player limit, once per player, cooldown, then the counters.
     */
    @Override
    public final synchronized CompletableFuture<RedeemResult> redeem(RedeemAttempt attempt) {
        String player = normalizeLegacyPlayerKey(attempt.playerName());
        String code = normalizeCodeKey(attempt.code());
        // Stays 0 for unlimited codes, so their results report 0 global uses.
        int global = 0;
        if (attempt.globalUseLimit() >= 0) {
            global = globalUses.getOrDefault(code, 0);
            // With a limit of 10 and 10 stored uses the attempt is rejected; a limit of 0 rejects
            // every attempt.
            if (global >= attempt.globalUseLimit()) {
                return done(RedeemResult.rejected(RedeemStatus.GLOBAL_LIMIT_REACHED, 0, global, 0L));
            }
        }
        int uses = uses(player, code);
        // Example: with a limit of 3 and 3 uses, the result is PLAYER_LIMIT_REACHED carrying those
        // 3 uses.
        if (attempt.playerUseLimit() > 0 && uses >= attempt.playerUseLimit()) {
            return done(RedeemResult.rejected(RedeemStatus.PLAYER_LIMIT_REACHED, uses, global, 0L));
        }
        // Once-per-player is checked only when there is no per-player limit, so a positive limit
        // takes precedence over it.
        if (attempt.playerUseLimit() <= 0 && attempt.oncePerPlayer() && uses > 0) {
            return done(RedeemResult.rejected(RedeemStatus.ALREADY_USED, uses, global, 0L));
        }
        long lastUse = lastRedeemTimes.getOrDefault(player, Map.of()).getOrDefault(code, 0L);
        // Skipped for once-per-player codes and when no earlier time is stored (0).
        if (!attempt.oncePerPlayer() && attempt.cooldownMillis() > 0L && lastUse > 0L) {
            // Example: last use at 1000, cooldown 5000 and now 3000 give retryAfter 3000 ms; at
            // 6000 or later the redeem goes ahead.
            long retryAfter = lastUse + attempt.cooldownMillis() - attempt.timestamp();
            if (retryAfter > 0L) {
                return done(RedeemResult.rejected(RedeemStatus.COOLDOWN_ACTIVE, uses, global, retryAfter));
            }
        }
        // Adding one to this count would overflow, so the redeem fails instead of wrapping to a
        // negative count.
        if (uses == Integer.MAX_VALUE) {
            return done(RedeemResult.storageError("Player use counter reached its maximum value"));
        }

        // The redeemed set is kept in step with the counts, so uses() and getPlayerRedeemedCodes
        // see the same code under both maps.
        redeemed.computeIfAbsent(player, ignored -> new HashSet<>()).add(code);
        lastRedeemTimes.computeIfAbsent(player, ignored -> new HashMap<>()).put(code, attempt.timestamp());
        playerUseCounts.computeIfAbsent(player, ignored -> new HashMap<>()).put(code, uses + 1);
        int newGlobal = global;
        if (attempt.globalUseLimit() >= 0) {
            // Pre-increment, so newGlobal and the stored value are both the count after this
            // redeem.
            globalUses.put(code, ++newGlobal);
        }
        // Runs only after all four maps are updated, so the subclass persists a complete redeem.
        stateChanged();
        // Example: a limit of 10 with newGlobal 4 leaves 6; Math.max keeps the result at 0 when
        // the limit is lower than the stored count.
        int remaining = attempt.globalUseLimit() < 0 ? -1 : Math.max(0, attempt.globalUseLimit() - newGlobal);
        return done(RedeemResult.success(uses + 1, newGlobal, remaining));
    }

    @Override
    public final synchronized CompletableFuture<Map<String, RedeemedCodeStats>> getPlayerRedeemedCodes(UUID playerUuid, String playerName) {
        String player = normalizeLegacyPlayerKey(playerName);
        // The union of both maps lists codes that exist only in the redeemed set, each reported
        // with one use.
        Set<String> codes = new HashSet<>(redeemed.getOrDefault(player, Set.of()));
        codes.addAll(playerUseCounts.getOrDefault(player, Map.of()).keySet());
        Map<String, RedeemedCodeStats> result = new HashMap<>();
        for (String code : codes) {
            int uses = uses(player, code);
            // Codes whose stored count is 0 and that are absent from the redeemed set are left
            // out.
            if (uses > 0) {
                result.put(code, new RedeemedCodeStats(uses,
                        lastRedeemTimes.getOrDefault(player, Map.of()).getOrDefault(code, 0L)));
            }
        }
        return done(Map.copyOf(result));
    }

    @Override
    public final synchronized CompletableFuture<Boolean> isEmpty() {
        return done(redeemed.isEmpty() && lastRedeemTimes.isEmpty()
                && globalUses.isEmpty() && playerUseCounts.isEmpty());
    }

    @Override
    public final synchronized CompletableFuture<Void> importLegacySnapshot(StorageSnapshot snapshot) {
        // A null or empty snapshot writes nothing and does not call stateChanged.
        if (snapshot != null && !snapshot.isEmpty()) {
            merge(snapshot.redeemed(), snapshot.lastRedeemTimes(), snapshot.globalUses(), snapshot.playerUseCounts());
            stateChanged();
        }
        return done(null);
    }

    @Override
    public final CompletableFuture<StorageHealth> health() {
        return done(StorageHealth.basic(name()));
    }

    /**
     * Switching to case-insensitive codes folds keys that now collide, keeping the larger values,
     * so no earlier redeem is lost under the new rule.
     */
    @Override
    public final synchronized void reloadSettings(boolean caseInsensitiveCodes) {
        if (this.caseInsensitiveCodes == caseInsensitiveCodes) {
            return;
        }
        this.caseInsensitiveCodes = caseInsensitiveCodes;
        // Going back to case-sensitive keeps the upper-cased keys already stored.
        if (!caseInsensitiveCodes) {
            return;
        }
        // Re-keys by exporting, clearing and merging back under the new rule: "abc" with 2 uses
        // and "ABC" with 3 fold into "ABC" with 3.
        StorageSnapshot current = exportSnapshot();
        if (!current.isEmpty()) {
            clearState();
            merge(current.redeemed(), current.lastRedeemTimes(), current.globalUses(), current.playerUseCounts());
            stateChanged();
        }
    }

    protected final synchronized void clearState() {
        redeemed.clear();
        lastRedeemTimes.clear();
        globalUses.clear();
        playerUseCounts.clear();
    }

    /** Upper-cased when codes are case-insensitive, as the menu stores new code ids. */
    protected final synchronized String normalizeCodeKey(String code) {
        // Synchronized because it reads caseInsensitiveCodes, which reloadSettings changes under
        // the same monitor.
        return caseInsensitiveCodes ? code.toUpperCase(Locale.ROOT) : code;
    }

    /**
     * Player keys always ignore case, whatever the code setting is.
     */
    protected final String normalizeLegacyPlayerKey(String playerName) {
        return playerName.toLowerCase(Locale.ROOT);
    }

    protected final synchronized StorageSnapshot exportSnapshot() {
        return new StorageSnapshot(redeemed, lastRedeemTimes, globalUses, playerUseCounts);
    }

    private static <T> CompletableFuture<T> done(T value) {
        return CompletableFuture.completedFuture(value);
    }

    /** A code marked as redeemed without a count stands for one use. */
    private int uses(String player, String code) {
        int count = playerUseCounts.getOrDefault(player, Map.of()).getOrDefault(code, 0);
        // Example: a count of 0 for a code in the redeemed set gives 1, and a count of 4 gives 4
        // either way.
        return count == 0 && redeemed.getOrDefault(player, Set.of()).contains(code) ? 1 : count;
    }

    /** Adds the given state with normalized keys; values are only raised. */
    private void merge(Map<String, Set<String>> codes, Map<String, Map<String, Long>> times,
                       Map<String, Integer> global, Map<String, Map<String, Integer>> counts) {
        // Sets are unioned, so an imported code is added and nothing already stored is removed.
        codes.forEach((player, set) -> set.forEach(code -> redeemed
                .computeIfAbsent(normalizeLegacyPlayerKey(player), ignored -> new HashSet<>()).add(normalizeCodeKey(code))));
        // Example: a stored time of 5000 against an imported 3000 keeps 5000.
        times.forEach((player, map) -> map.forEach((code, time) -> lastRedeemTimes
                .computeIfAbsent(normalizeLegacyPlayerKey(player), ignored -> new HashMap<>()).merge(normalizeCodeKey(code), time, Math::max)));
        counts.forEach((player, map) -> map.forEach((code, count) -> playerUseCounts
                .computeIfAbsent(normalizeLegacyPlayerKey(player), ignored -> new HashMap<>()).merge(normalizeCodeKey(code), count, Math::max)));
        // Global counters are keyed by code only, so folding "abc" with 7 and "ABC" with 9 keeps
        // 9, not 16.
        global.forEach((code, count) -> globalUses.merge(normalizeCodeKey(code), count, Math::max));
    }
}
