// Stand-in for Bukkit's AdvancementProgress: whether a player has done an advancement.
package org.bukkit.advancement;

public interface AdvancementProgress {
    Advancement getAdvancement();

    boolean isDone();
}
