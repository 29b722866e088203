// Stand-in for a world: a name and a biome per block column (plains unless set).
package standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;

public final class StandInWorld implements World {
    private final String name;
    private final Map<Long, Biome> biomes = new ConcurrentHashMap<>();

    StandInWorld(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        // The y argument is ignored, so a column has one biome at every height, whereas real
        // worlds can vary biomes with height.
        Biome biome = biomes.getOrDefault(column(x, z), Biome.PLAINS);
        return () -> biome;
    }

    public void setBiome(int x, int z, Biome biome) {
        biomes.put(column(x, z), biome);
    }

    private static long column(int x, int z) {
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }

    @Override
    public String toString() {
        return name;
    }
}
