package Zallero.mPromoCodes.domain;

import org.bukkit.Material;
import org.bukkit.Statistic;
import org.bukkit.entity.EntityType;

/**
 * A statistic bound. The material is set only for ITEM and BLOCK statistics, the entity type only
 * for ENTITY ones; a null maximum means no upper bound.
 */
public record StatisticRequirement(Statistic statistic, Material material, EntityType entityType,
                                   int minimum, Integer maximum) {
}
