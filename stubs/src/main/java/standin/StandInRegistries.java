// Stand-in registries: biomes from the Biome enum and a few vanilla advancements.
package standin;

import io.papermc.paper.registry.RegistryAccess;
import io.papermc.paper.registry.RegistryKey;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.advancement.Advancement;
import org.bukkit.block.Biome;

public final class StandInRegistries {
    public static final Registry<Biome> BIOMES = new Registry<>() {
        @Override
        public Biome get(NamespacedKey key) {
            return Arrays.stream(Biome.values()).filter(biome -> biome.getKey().equals(key)).findFirst().orElse(null);
        }

        @Override
        public NamespacedKey getKey(Biome value) {
            return value == null ? null : value.getKey();
        }

        @Override
        public Iterator<Biome> iterator() {
            return Arrays.asList(Biome.values()).iterator();
        }
    };

    public static final RegistryAccess ACCESS = new RegistryAccess() {
        @Override
        @SuppressWarnings("unchecked")
        public <T extends Keyed> Registry<T> getRegistry(RegistryKey<T> key) {
            if (key == RegistryKey.BIOME) {
                return (Registry<T>) BIOMES;
            }
            // Any registry but biomes throws here; Paper's RegistryAccess serves every registry
            // key.
            throw new IllegalArgumentException("The stand-in has no registry " + key);
        }
    };

    private static final Map<NamespacedKey, Advancement> ADVANCEMENTS = new LinkedHashMap<>();

    static {
        // Only these eight advancements exist, so every other vanilla advancement gives null or is
        // rejected.
        for (String key : List.of("story/root", "story/mine_stone", "story/smelt_iron", "story/enter_the_nether",
                "adventure/root", "adventure/kill_a_mob", "husbandry/root", "husbandry/plant_seed")) {
            NamespacedKey namespaced = NamespacedKey.minecraft(key);
            ADVANCEMENTS.put(namespaced, () -> namespaced);
        }
    }

    private StandInRegistries() {
    }

    public static Advancement advancement(NamespacedKey key) {
        return ADVANCEMENTS.get(key);
    }

    public static Biome biome(String name) {
        NamespacedKey key = NamespacedKey.fromString(name.toLowerCase(java.util.Locale.ROOT));
        return key == null ? null : BIOMES.get(key);
    }
}
