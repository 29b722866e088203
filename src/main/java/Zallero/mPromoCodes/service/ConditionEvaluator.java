/*
 * Checks a player against a ConditionDefinition and returns the first unmet requirement as a
 * ConditionFailure, or empty when every check passes. The checks run in a fixed order: permission,
 * world, playtime, free slots, game mode, level, xp, health and food ranges, biome, Y, held item,
 * carried item count, advancement and statistic. A null bound, blank permission or empty world
 * list skips that check. Each failure has a message key and ordered placeholder pairs built by
 * failure.
 */
package Zallero.mPromoCodes.service;

import Zallero.mPromoCodes.domain.ConditionDefinition;
import Zallero.mPromoCodes.domain.RequiredItem;
import Zallero.mPromoCodes.domain.StatisticRequirement;
import Zallero.mPromoCodes.util.TimeUtil;

import io.papermc.paper.registry.RegistryAccess;
import io.papermc.paper.registry.RegistryKey;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Statistic;
import org.bukkit.advancement.Advancement;
import org.bukkit.block.Biome;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class ConditionEvaluator {

    /**
     * Returns on the first failed check, so the order of the blocks decides which single reason
     * the player sees when several fail.
     */
    public Optional<ConditionFailure> evaluate(Player player, ConditionDefinition condition) {
        if (!condition.permission().isBlank() && !player.hasPermission(condition.permission())) {
            return failure("permission", "permission", condition.permission());
        }

        if (!condition.worlds().isEmpty()) {
            String current = player.getWorld().getName();
            // The current world name is lowercased before lookup, so configured names are matched
            // in lowercase form.
            if (!condition.worlds().contains(current.toLowerCase(Locale.ROOT))) {
                return failure("world", "world", String.join(", ", condition.worlds()), "current", current);
            }
        }

        // PLAY_ONE_MINUTE counts ticks, and each tick is 50 ms: 72000 ticks give 3600000 ms, one
        // hour; multiplying by 50L does the math in long, so it cannot overflow int.
        long playtime = player.getStatistic(Statistic.PLAY_ONE_MINUTE) * 50L;
        if (condition.minimumPlaytimeMillis() != null && playtime < condition.minimumPlaytimeMillis()) {
            return failure(
                    "min-playtime",
                    "required", TimeUtil.formatDuration(condition.minimumPlaytimeMillis()),
                    "current", TimeUtil.formatDuration(playtime)
            );
        }
        if (condition.maximumPlaytimeMillis() != null && playtime > condition.maximumPlaytimeMillis()) {
            return failure(
                    "max-playtime",
                    "required", TimeUtil.formatDuration(condition.maximumPlaytimeMillis()),
                    "current", TimeUtil.formatDuration(playtime)
            );
        }

        if (condition.requiredEmptySlots() != null) {
            int current = countEmptySlots(player);
            if (current < condition.requiredEmptySlots()) {
                return failure("inventory-space", "required", condition.requiredEmptySlots().toString(), "current", Integer.toString(current));
            }
        }

        if (condition.gameMode() != null && player.getGameMode() != condition.gameMode()) {
            return failure("gamemode", "required", condition.gameMode().name(), "current", player.getGameMode().name());
        }

        // Each range check reports its key with a -min or -max suffix, for example level-min.
        Optional<ConditionFailure> integerFailure = rangeFailure("level", player.getLevel(), condition.minimumLevel(), condition.maximumLevel());
        if (integerFailure.isPresent()) return integerFailure;

        integerFailure = rangeFailure("xp", player.getTotalExperience(), condition.minimumExperience(), condition.maximumExperience());
        if (integerFailure.isPresent()) return integerFailure;

        Optional<ConditionFailure> doubleFailure = rangeFailure("health", player.getHealth(), condition.minimumHealth(), condition.maximumHealth());
        if (doubleFailure.isPresent()) return doubleFailure;

        integerFailure = rangeFailure("food", player.getFoodLevel(), condition.minimumFood(), condition.maximumFood());
        if (integerFailure.isPresent()) return integerFailure;

        if (condition.biome() != null) {
            // The biome's namespaced key is looked up in the biome registry so it can be compared
            // with the configured key; a missing key fails the check and is shown as UNKNOWN.
            Biome currentBiome = player.getLocation().getBlock().getBiome();
            NamespacedKey currentKey = RegistryAccess.registryAccess()
                    .getRegistry(RegistryKey.BIOME)
                    .getKey(currentBiome);
            if (!condition.biome().equals(currentKey)) {
                return failure("biome", "required", condition.biome().toString(), "current", currentKey == null ? "UNKNOWN" : currentKey.toString());
            }
        }

        // Uses the floored block Y, so standing at 63.9 counts as 63.
        integerFailure = rangeFailure("y", player.getLocation().getBlockY(), condition.minimumY(), condition.maximumY());
        if (integerFailure.isPresent()) return integerFailure;

        if (condition.holdingItem() != null) {
            Material current = player.getInventory().getItemInMainHand().getType();
            if (current != condition.holdingItem()) {
                return failure("holding-item", "required", condition.holdingItem().name(), "current", current.name());
            }
        }

        RequiredItem item = condition.requiredItem();
        if (item != null) {
            // Counts only the main storage contents, so armor and off-hand stacks do not count
            // toward the amount.
            int current = countMaterial(player, item.material());
            if (current < item.amount()) {
                return failure(
                        "has-item",
                        "required", item.material().name() + " x" + item.amount(),
                        "current", item.material().name() + " x" + current
                );
            }
        }

        if (condition.advancement() != null) {
            // An advancement key the server does not know counts as not done.
            Advancement advancement = Bukkit.getAdvancement(condition.advancement());
            if (advancement == null || !player.getAdvancementProgress(advancement).isDone()) {
                return failure("advancement", "required", condition.advancement().toString());
            }
        }

        StatisticRequirement statistic = condition.statistic();
        if (statistic != null) {
            // The minimum is always checked and the maximum only when set; both failures share the
            // statistic message key and differ only in the required value.
            int current = readStatistic(player, statistic);
            if (current < statistic.minimum()) {
                return failure("statistic", "required", Integer.toString(statistic.minimum()), "current", Integer.toString(current), "statistic", statistic.statistic().name());
            }
            if (statistic.maximum() != null && current > statistic.maximum()) {
                return failure("statistic", "required", statistic.maximum().toString(), "current", Integer.toString(current), "statistic", statistic.statistic().name());
            }
        }

        return Optional.empty();
    }

    /**
     * Chooses the getStatistic overload from the statistic's type, passing the material for item
     * and block statistics and the entity type for entity statistics; any other type throws, and
     * the exception leaves evaluate uncaught.
     */
    private int readStatistic(Player player, StatisticRequirement requirement) {
        Statistic.Type type = requirement.statistic().getType();
        if (type == Statistic.Type.UNTYPED) {
            return player.getStatistic(requirement.statistic());
        }
        if (type == Statistic.Type.ITEM || type == Statistic.Type.BLOCK) {
            return player.getStatistic(requirement.statistic(), requirement.material());
        }
        if (type == Statistic.Type.ENTITY) {
            return player.getStatistic(requirement.statistic(), requirement.entityType());
        }
        throw new IllegalStateException("Unsupported statistic type: " + type);
    }

    /**
     * A null slot or an air stack counts as empty.
     */
    private int countEmptySlots(Player player) {
        int count = 0;
        for (ItemStack item : player.getInventory().getStorageContents()) {
            if (item == null || item.getType().isAir()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Adds the stack sizes across all matching slots, so stacks of 64 and 10 count as 74.
     */
    private int countMaterial(Player player, Material material) {
        int count = 0;
        for (ItemStack item : player.getInventory().getStorageContents()) {
            if (item != null && item.getType() == material) {
                count += item.getAmount();
            }
        }
        return count;
    }

    /**
     * The minimum is checked first, so a value below it reports only the -min failure; a null
     * bound imposes no limit on that side.
     */
    private Optional<ConditionFailure> rangeFailure(String key, int current, Integer minimum, Integer maximum) {
        if (minimum != null && current < minimum) {
            return failure(key + "-min", "required", minimum.toString(), "current", Integer.toString(current));
        }
        if (maximum != null && current > maximum) {
            return failure(key + "-max", "required", maximum.toString(), "current", Integer.toString(current));
        }
        return Optional.empty();
    }

    /**
     * Same rules as the int version, with values shown through format.
     */
    private Optional<ConditionFailure> rangeFailure(String key, double current, Double minimum, Double maximum) {
        if (minimum != null && current < minimum) {
            return failure(key + "-min", "required", format(minimum), "current", format(current));
        }
        if (maximum != null && current > maximum) {
            return failure(key + "-max", "required", format(maximum), "current", format(current));
        }
        return Optional.empty();
    }

    /**
     * Reads values as key and value pairs in insertion order; an odd trailing element is ignored.
     * For example, ("world", "a, b", "current", "c") becomes {world=a, b, current=c}.
     */
    private Optional<ConditionFailure> failure(String key, String... values) {
        Map<String, String> placeholders = new LinkedHashMap<>();
        for (int index = 0; index + 1 < values.length; index += 2) {
            placeholders.put(values[index], values[index + 1]);
        }
        return Optional.of(new ConditionFailure(key, placeholders));
    }

    /**
     * Whole numbers print without decimals and others with one decimal and a dot in any locale:
     * 20.0 gives "20" and 7.5 gives "7.5".
     */
    private String format(double value) {
        return Math.floor(value) == value ? Integer.toString((int) value) : String.format(Locale.US, "%.1f", value);
    }
}
