// Stand-in for Bukkit's Player: the player state the plugin reads; standin.StandInPlayer implements it.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.util.Locale;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.advancement.Advancement;
import org.bukkit.advancement.AdvancementProgress;

public interface Player extends HumanEntity {
    UUID getUniqueId();

    Locale locale();

    World getWorld();

    Location getLocation();

    GameMode getGameMode();

    int getLevel();

    int getTotalExperience();

    double getHealth();

    int getFoodLevel();

    int getStatistic(Statistic statistic);

    int getStatistic(Statistic statistic, Material material);

    int getStatistic(Statistic statistic, EntityType entityType);

    AdvancementProgress getAdvancementProgress(Advancement advancement);

    boolean performCommand(String command);

    /** Folia's per-entity scheduler. */
    EntityScheduler getScheduler();
}
