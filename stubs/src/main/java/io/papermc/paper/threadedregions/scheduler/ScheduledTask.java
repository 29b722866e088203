// Stand-in for Folia's ScheduledTask; the stand-in server runs in Paper mode and never creates one.
package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.plugin.Plugin;

public interface ScheduledTask {
    Plugin getOwningPlugin();
}
