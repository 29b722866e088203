// Stand-in for Paper's RegistryKey: names one registry; the stand-in has the biome registry only.
package io.papermc.paper.registry;

import org.bukkit.block.Biome;

public final class RegistryKey<T> {
    public static final RegistryKey<Biome> BIOME = new RegistryKey<>("minecraft:worldgen/biome");

    private final String name;

    private RegistryKey(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
