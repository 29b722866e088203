// Stand-in for Folia's EntityScheduler; present only so Folia-mode code compiles.
package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.plugin.Plugin;

public interface EntityScheduler {
    boolean execute(Plugin plugin, Runnable run, Runnable retired, long delayTicks);
}
