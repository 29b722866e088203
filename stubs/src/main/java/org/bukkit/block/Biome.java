// Stand-in for Bukkit's Biome: a few vanilla biomes, keyed minecraft:<lower-case name>.
package org.bukkit.block;

import java.util.Locale;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public enum Biome implements Keyed {
    PLAINS, FOREST, DESERT, OCEAN, TAIGA, JUNGLE, SWAMP, SAVANNA, BADLANDS, SNOWY_PLAINS,
    RIVER, BEACH, DARK_FOREST, NETHER_WASTES, THE_END;

    private final NamespacedKey key = NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));

    @Override
    public NamespacedKey getKey() {
        return key;
    }
}
