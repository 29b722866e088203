// Stand-in for Bukkit's Block: only its biome is asked for.
package org.bukkit.block;

public interface Block {
    Biome getBiome();
}
