// Stand-in for Bukkit's EntityType: a few vanilla entity types.
package org.bukkit.entity;

public enum EntityType {
    ZOMBIE, SKELETON, CREEPER, SPIDER, ENDERMAN, COW, PIG, SHEEP, CHICKEN, VILLAGER, PLAYER
}
