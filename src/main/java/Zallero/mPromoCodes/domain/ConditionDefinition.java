package Zallero.mPromoCodes.domain;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;

/**
 * Requirements a player must meet to redeem a code. A blank permission, an empty world set and
 * every null value mean "not checked"; bounds are inclusive.
 */
public record ConditionDefinition(
        String permission,
        Set<String> worlds,
        Long minimumPlaytimeMillis,
        Long maximumPlaytimeMillis,
        Integer requiredEmptySlots,
        GameMode gameMode,
        Integer minimumLevel,
        Integer maximumLevel,
        Integer minimumExperience,
        Integer maximumExperience,
        Double minimumHealth,
        Double maximumHealth,
        Integer minimumFood,
        Integer maximumFood,
        NamespacedKey biome,
        Integer minimumY,
        Integer maximumY,
        Material holdingItem,
        RequiredItem requiredItem,
        NamespacedKey advancement,
        StatisticRequirement statistic
) {
    /**
     * The definition with no checks: blank permission, no worlds and every bound null.
     */
    public static final ConditionDefinition NONE = new ConditionDefinition("", Set.of(), null, null, null, null,
            null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);

    /**
     * The worlds set must not be null; a null set makes the copy throw NullPointerException.
     */
    public ConditionDefinition {
        // The copy keeps the configured order, in which the failure message lists the worlds.
        worlds = Collections.unmodifiableSet(new LinkedHashSet<>(worlds));
    }
}
