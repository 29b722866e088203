// Stand-in for Folia's GlobalRegionScheduler; present only so Folia-mode code compiles.
package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.plugin.Plugin;

public interface GlobalRegionScheduler {
    void execute(Plugin plugin, Runnable run);
}
