// Stand-in for Bukkit's Material: the materials the plugin names plus a few common vanilla ones.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR, CAVE_AIR, VOID_AIR,
    STONE, COBBLESTONE, DIRT, GRASS_BLOCK, SAND, GRAVEL, OAK_LOG, OAK_PLANKS, OAK_SAPLING,
    COAL_ORE, IRON_ORE, DIAMOND_ORE, COAL, IRON_INGOT, GOLD_INGOT, DIAMOND, EMERALD, LAPIS_LAZULI,
    APPLE, BREAD, COOKED_BEEF, GOLDEN_APPLE,
    ARROW, BARRIER, BOOK, WRITABLE_BOOK, KNOWLEDGE_BOOK, PAPER, MAP, CLOCK, COMPASS,
    CHEST, CHEST_MINECART, COMMAND_BLOCK, CONDUIT, HEART_OF_THE_SEA, PLAYER_HEAD,
    DIAMOND_SWORD, IRON_SWORD, DIAMOND_PICKAXE,
    ENDER_EYE, ENDER_PEARL, EXPERIENCE_BOTTLE, LIME_DYE, LIME_WOOL, RED_WOOL,
    REDSTONE_BLOCK, REPEATER, SCULK_SENSOR, TRIPWIRE_HOOK,
    BLACK_STAINED_GLASS_PANE, GRAY_STAINED_GLASS_PANE, WHITE_STAINED_GLASS_PANE;

    public boolean isAir() {
        return this == AIR || this == CAVE_AIR || this == VOID_AIR;
    }

    public int getMaxStackSize() {
        if (isAir()) {
            return 0;
        }
        if (name().endsWith("_SWORD") || name().endsWith("_PICKAXE") || name().endsWith("_MINECART")
                || this == WRITABLE_BOOK || this == KNOWLEDGE_BOOK) {
            return 1;
        }
        return this == ENDER_PEARL ? 16 : 64;
    }

    /** Case-insensitive, with or without "minecraft:"; null when there is no such material. */
    public static Material matchMaterial(String name) {
        // Null gives null in this stub; Bukkit's matchMaterial rejects a null name with an
        // IllegalArgumentException.
        if (name == null) {
            return null;
        }
        String value = name.trim();
        if (value.regionMatches(true, 0, "minecraft:", 0, 10)) {
            value = value.substring(10);
        }
        value = value.toUpperCase(Locale.ROOT).replaceAll("[\\s-]+", "_");
        try {
            return valueOf(value);
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }
}
