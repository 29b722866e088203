/*
 * Holds an unmodifiable copy of redeem state, keyed by player and then by code. The compact
 * constructor copies each map two levels deep, so later changes to the caller's maps do not show
 * through.
 */
package Zallero.mPromoCodes.storage;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** Immutable export of all redeem-state owned by one storage backend. */
public record StorageSnapshot(
        Map<String, Set<String>> redeemed,
        Map<String, Map<String, Long>> lastRedeemTimes,
        Map<String, Integer> globalUses,
        Map<String, Map<String, Integer>> playerUseCounts
) {
    /**
     * Null maps and null inner values become empty ones. Map.copyOf and Set.copyOf still throw on
     * null keys or elements.
     */
    public StorageSnapshot {
        redeemed = copySets(redeemed);
        lastRedeemTimes = copyMaps(lastRedeemTimes);
        globalUses = globalUses == null ? Map.of() : Map.copyOf(globalUses);
        playerUseCounts = copyMaps(playerUseCounts);
    }

    public static StorageSnapshot empty() {
        return new StorageSnapshot(Collections.emptyMap(), Collections.emptyMap(),
                Collections.emptyMap(), Collections.emptyMap());
    }

    /**
     * All four maps must be empty, so a snapshot holding only global uses is not empty.
     */
    public boolean isEmpty() {
        return redeemed.isEmpty() && lastRedeemTimes.isEmpty()
                && globalUses.isEmpty() && playerUseCounts.isEmpty();
    }

    private static Map<String, Set<String>> copySets(Map<String, Set<String>> source) {
        if (source == null || source.isEmpty()) {
            return Map.of();
        }
        Map<String, Set<String>> copy = new LinkedHashMap<>();
        source.forEach((key, value) -> copy.put(key, value == null ? Set.of() : Set.copyOf(value)));
        // Map.copyOf gives no iteration order, so the LinkedHashMap's insertion order is not kept.
        return Map.copyOf(copy);
    }

    private static <T> Map<String, Map<String, T>> copyMaps(Map<String, Map<String, T>> source) {
        if (source == null || source.isEmpty()) {
            return Map.of();
        }
        Map<String, Map<String, T>> copy = new LinkedHashMap<>();
        source.forEach((key, value) -> copy.put(key, value == null ? Map.of() : Map.copyOf(value)));
        return Map.copyOf(copy);
    }
}
