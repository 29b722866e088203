// Stand-in for Paper's RegistryAccess: the server's registries (the stand-in has the biome registry).
package io.papermc.paper.registry;

import org.bukkit.Keyed;
import org.bukkit.Registry;

import standin.StandInRegistries;

public interface RegistryAccess {
    <T extends Keyed> Registry<T> getRegistry(RegistryKey<T> key);

    static RegistryAccess registryAccess() {
        return StandInRegistries.ACCESS;
    }
}
