/*
 * Builds and opens a 54-slot admin inventory that shows one promo code's conditions. The typed
 * code is first matched to the stored key, honoring the case-insensitive setting. Each condition
 * is then read from the code's "conditions" section with config defaults ignored. Each condition
 * becomes a localized item at a fixed slot over a background of glass panes, next to a summary
 * book, a clear item and a back item. Missing or blank values show the localized "none" text, and
 * present ones are wrapped in the "gui.common.value" template.
 */
package Zallero.mPromoCodes.menu;

import Zallero.mPromoCodes.MPromoCodes;
import Zallero.mPromoCodes.localization.LocalizationService;
import Zallero.mPromoCodes.util.Msg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

public final class CodesConditionsMenu {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private CodesConditionsMenu() {
    }

    /** Case-aware lookup to find the stored key with the same letters (when case-insensitive). */
    private static String findRealCodeKey(MPromoCodes plugin, String input) {
        if (input == null) return null;
        ConfigurationSection codes = plugin.getCodesFileManager().getCodesSection();
        if (codes == null) return null;

        // Case-insensitive matching is the default. Then "summer" finds a stored "SUMMER", and if
        // several keys match, the first in section order wins.
        boolean caseInsensitive = plugin.getConfig().getBoolean("settings.case-insensitive-codes", true);
        for (String key : codes.getKeys(false)) {
            if (caseInsensitive ? key.equalsIgnoreCase(input) : key.equals(input)) return key;
        }
        return null;
    }

    public static void open(Player player, JavaPlugin rawPlugin, String inputCode) {
        // The plugin passed in must be the MPromoCodes instance, or this cast fails.
        MPromoCodes plugin = (MPromoCodes) rawPlugin;
        LocalizationService lang = plugin.getLocalization();
        // Permission is checked before any code lookup, so players without access learn nothing
        // about which codes exist.
        if (!player.hasPermission("mpromocodes.admin")) {
            lang.send(player, "admin.common.no-permission");
            return;
        }

        String code = findRealCodeKey(plugin, inputCode);
        if (code == null) {
            lang.send(player, "admin.common.code-not-found", Map.of("code", inputCode));
            return;
        }

        ConfigurationSection cfg = plugin.getCodesFileManager().getConfig();
        // Guards the case where the key exists but its value is not a section, for which
        // getConfigurationSection returns null.
        ConfigurationSection codeSection = cfg.getConfigurationSection("codes." + code);
        if (codeSection == null) {
            lang.send(player, "admin.common.code-not-found", Map.of("code", code));
            return;
        }

        // conditions (no defaults)
        ConfigurationSection cond = getSectionNoDefault(codeSection, "conditions");

        // Insertion order is the order of the summary lines, and each key also names its label
        // under "admin.fields.".
        Map<String, String> conditionValues = new LinkedHashMap<>();
        conditionValues.put("permission", readValueNoDefault(cond, "permission"));
        conditionValues.put("world", readValueNoDefault(cond, "world"));
        // The worlds list is kept out of the string map and shown in the summary under
        // "condition-worlds".
        List<String> worlds = readStringListNoDefault(cond, "worlds");
        conditionValues.put("min-playtime", readValueNoDefault(cond, "min-playtime"));
        conditionValues.put("max-playtime", readValueNoDefault(cond, "max-playtime"));
        conditionValues.put("inventory-space", readValueNoDefault(cond, "inventory-space"));
        conditionValues.put("gamemode", readValueNoDefault(cond, "gamemode"));
        conditionValues.put("level-min", readValueNoDefault(cond, "level-min"));
        conditionValues.put("level-max", readValueNoDefault(cond, "level-max"));
        conditionValues.put("xp-min", readValueNoDefault(cond, "xp-min"));
        conditionValues.put("xp-max", readValueNoDefault(cond, "xp-max"));
        conditionValues.put("health-min", readValueNoDefault(cond, "health-min"));
        conditionValues.put("health-max", readValueNoDefault(cond, "health-max"));
        conditionValues.put("food-min", readValueNoDefault(cond, "food-min"));
        conditionValues.put("food-max", readValueNoDefault(cond, "food-max"));
        conditionValues.put("biome", readValueNoDefault(cond, "biome"));
        conditionValues.put("y-min", readValueNoDefault(cond, "y-min"));
        conditionValues.put("y-max", readValueNoDefault(cond, "y-max"));
        conditionValues.put("holding-item", readValueNoDefault(cond, "holding-item"));
        conditionValues.put("advancement", readValueNoDefault(cond, "advancement"));

        // Both stay null when absent or not sections, and the display helpers then show "none".
        ConfigurationSection hasItem = getSectionNoDefault(cond, "has-item");
        ConfigurationSection statistic = getSectionNoDefault(cond, "statistic");

        String hasItemSummary = displayHasItem(player, lang, hasItem);
        String statisticSummary = displayStatistic(player, lang, statistic);

        CodesMenuHolder holder = new CodesMenuHolder(CodesMenuHolder.Screen.EDIT_CONDITIONS, code, 1);
        // 54 slots give six rows, enough for the fixed slots used here, the highest being 50.
        Inventory inv = holder.createInventory(54, lang.text(player, "gui.conditions.title", Map.of("code", code)));
        // The background is laid down first so every slot not set below shows a pane, and the
        // items placed later overwrite it.
        fill(inv);

        set(inv, 10, Material.TRIPWIRE_HOOK, player, lang, "permission-name", "permission-lore",
                display(player, lang, conditionValues.get("permission")));
        set(inv, 11, Material.GRASS_BLOCK, player, lang, "world-name", "world-lore",
                display(player, lang, conditionValues.get("world")));
        set(inv, 12, Material.COMPASS, player, lang, "worlds-name", "worlds-lore", displayList(player, lang, worlds));
        set(inv, 13, Material.CLOCK, player, lang, "min-playtime-name", "duration-lore",
                display(player, lang, conditionValues.get("min-playtime")));
        set(inv, 14, Material.CLOCK, player, lang, "max-playtime-name", "duration-lore",
                display(player, lang, conditionValues.get("max-playtime")));
        set(inv, 15, Material.CHEST, player, lang, "inventory-name", "inventory-lore",
                display(player, lang, conditionValues.get("inventory-space")));

        set(inv, 19, Material.IRON_SWORD, player, lang, "gamemode-name", "gamemode-lore",
                display(player, lang, conditionValues.get("gamemode")));
        set(inv, 20, Material.EXPERIENCE_BOTTLE, player, lang, "level-min-name", "level-min-lore",
                display(player, lang, conditionValues.get("level-min")));
        set(inv, 21, Material.EXPERIENCE_BOTTLE, player, lang, "level-max-name", "level-max-lore",
                display(player, lang, conditionValues.get("level-max")));
        set(inv, 22, Material.LAPIS_LAZULI, player, lang, "xp-min-name", "xp-min-lore",
                display(player, lang, conditionValues.get("xp-min")));
        set(inv, 23, Material.LAPIS_LAZULI, player, lang, "xp-max-name", "xp-max-lore",
                display(player, lang, conditionValues.get("xp-max")));

        set(inv, 24, Material.GOLDEN_APPLE, player, lang, "health-min-name", "health-min-lore",
                display(player, lang, conditionValues.get("health-min")));
        set(inv, 25, Material.GOLDEN_APPLE, player, lang, "health-max-name", "health-max-lore",
                display(player, lang, conditionValues.get("health-max")));
        set(inv, 28, Material.COOKED_BEEF, player, lang, "food-min-name", "food-min-lore",
                display(player, lang, conditionValues.get("food-min")));
        set(inv, 29, Material.COOKED_BEEF, player, lang, "food-max-name", "food-max-lore",
                display(player, lang, conditionValues.get("food-max")));
        set(inv, 30, Material.OAK_SAPLING, player, lang, "biome-name", "biome-lore",
                display(player, lang, conditionValues.get("biome")));
        set(inv, 31, Material.SCULK_SENSOR, player, lang, "y-min-name", "y-min-lore",
                display(player, lang, conditionValues.get("y-min")));
        set(inv, 32, Material.SCULK_SENSOR, player, lang, "y-max-name", "y-max-lore",
                display(player, lang, conditionValues.get("y-max")));

        set(inv, 33, Material.DIAMOND_SWORD, player, lang, "holding-name", "holding-lore",
                display(player, lang, conditionValues.get("holding-item")));
        set(inv, 34, Material.CHEST_MINECART, player, lang, "has-item-name", "has-item-lore", hasItemSummary);
        set(inv, 16, Material.KNOWLEDGE_BOOK, player, lang, "advancement-name", "advancement-lore",
                display(player, lang, conditionValues.get("advancement")));
        set(inv, 37, Material.WRITABLE_BOOK, player, lang, "statistic-name", "statistic-lore", statisticSummary);

        // Summary at slot 50, with clear at 48 and back at 49 beside it.
        inv.setItem(50, item(Material.BOOK, lang.text(player, "gui.conditions.summary-name"),
                buildSummaryLore(player, lang, conditionValues, worlds, hasItemSummary, statisticSummary)));
        inv.setItem(48, item(Material.REDSTONE_BLOCK, lang.text(player, "gui.conditions.clear-name"),
                lang.lines(player, "gui.conditions.clear-lore")));
        inv.setItem(49, item(Material.BARRIER, lang.text(player, "gui.common.back"),
                lang.lines(player, "gui.conditions.back-lore")));

        player.openInventory(inv);
    }

    // ------------------------- helpers -------------------------

    private static void set(Inventory inv, int slot, Material mat, Player player, LocalizationService lang,
                            String name, String lore, String value) {
        // Both keys share the "gui.conditions." prefix, and only the lore receives the %value%
        // placeholder.
        String keyPrefix = "gui.conditions.";
        inv.setItem(slot, item(mat, lang.text(player, keyPrefix + name),
                lang.lines(player, keyPrefix + lore, Map.of("value", value))));
    }

    /**
     * Gives a header, one blank line, 19 lines for the map entries, then worlds, has-item and
     * statistic, 24 lines in all.
     */
    private static List<String> buildSummaryLore(Player player, LocalizationService lang, Map<String, String> conditionValues,
                                                 List<String> worlds, String hasItemSummary, String statisticSummary) {
        List<String> lines = new ArrayList<>();
        lines.add(lang.text(player, "gui.conditions.summary-header"));
        // item turns this empty string into an empty component, which shows as a blank lore line.
        lines.add("");
        for (Map.Entry<String, String> entry : conditionValues.entrySet()) {
            lines.add(summaryLine(player, lang, entry.getKey(), display(player, lang, entry.getValue())));
        }
        lines.add(summaryLine(player, lang, "condition-worlds", displayList(player, lang, worlds)));
        lines.add(summaryLine(player, lang, "has-item", hasItemSummary));
        lines.add(summaryLine(player, lang, "statistic", statisticSummary));
        return lines;
    }

    private static String summaryLine(Player player, LocalizationService lang, String field, String value) {
        // The field label is itself localized; for example "min-playtime" is read from
        // "admin.fields.min-playtime".
        return lang.text(player, "gui.conditions.summary-line",
                Map.of("field", lang.text(player, "admin.fields." + field), "value", value));
    }

    private static ItemStack item(Material mat, String name, List<String> lore) {
        ItemStack it = new ItemStack(mat);
        ItemMeta meta = it.getItemMeta();
        // getItemMeta can return null, and then the item is returned without a name or lore.
        if (meta != null) {
            meta.displayName(Msg.component(name));
            meta.lore(lore.stream().map(line -> line.isEmpty()
                    ? Component.empty()
                    : Msg.component(line)).toList());
            it.setItemMeta(meta);
        }
        return it;
    }

    private static void fill(Inventory inv) {
        ItemStack glass = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
        ItemMeta meta = glass.getItemMeta();
        if (meta != null) {
            // An empty display name keeps filler panes from showing a label on hover.
            meta.displayName(Component.empty());
            glass.setItemMeta(meta);
        }
        for (int i = 0; i < inv.getSize(); i++) inv.setItem(i, glass);
    }

    // ---------- value readers (NO defaults) ----------

    private static String display(Player player, LocalizationService lang, String value) {
        // A blank value counts as not set.
        return value == null || value.isBlank() ? lang.text(player, "gui.common.none") : value(player, lang, value);
    }

    private static String displayList(Player player, LocalizationService lang, List<String> values) {
        return values == null || values.isEmpty() ? lang.text(player, "gui.common.none") : value(player, lang, String.join(", ", values));
    }

    private static String displayHasItem(Player player, LocalizationService lang, ConfigurationSection section) {
        if (section == null) return lang.text(player, "gui.common.none");
        String mat = readValueNoDefault(section, "material");
        String amount = readValueNoDefault(section, "amount");
        // The material is required, and a blank amount is shown as 1: material DIAMOND with no
        // amount gives "DIAMOND x1".
        if (mat.isBlank()) return lang.text(player, "gui.common.none");
        return value(player, lang, mat + " x" + (amount.isBlank() ? "1" : amount));
    }

    private static String displayStatistic(Player player, LocalizationService lang, ConfigurationSection section) {
        if (section == null) return lang.text(player, "gui.common.none");
        String type = readValueNoDefault(section, "type");
        if (type.isBlank()) return lang.text(player, "gui.common.none");
        // Starts with the type and appends each optional part that is not blank. Example:
        // MINE_BLOCK with material STONE and min 10 gives "MINE_BLOCK STONE min=10".
        StringBuilder out = new StringBuilder(type);
        append(out, section, "material", "");
        append(out, section, "entity-type", "");
        append(out, section, "min", "min=");
        append(out, section, "max", "max=");
        return value(player, lang, out);
    }

    private static String value(Player player, LocalizationService lang, Object value) {
        // Takes an Object so a StringBuilder can be passed; replace turns it into text with
        // String.valueOf.
        return lang.text(player, "gui.common.value", Map.of("value", value));
    }

    private static void append(StringBuilder out, ConfigurationSection section, String key, String label) {
        String value = readValueNoDefault(section, key);
        if (!value.isBlank()) {
            out.append(' ').append(label).append(value);
        }
    }

    private static String readValueNoDefault(ConfigurationSection sec, String path) {
        // contains with true ignores defaults, so only values written under this code count. The
        // result is never null, and a null section or absent path gives "".
        if (sec != null && sec.contains(path, true)) {
            Object raw = sec.get(path);
            return raw == null ? "" : String.valueOf(raw);
        }
        return "";
    }

    private static List<String> readStringListNoDefault(ConfigurationSection sec, String path) {
        if (sec != null && sec.contains(path, true)) {
            // Returns the section's string list, or an empty list when the section or path is
            // absent.
            List<String> list = sec.getStringList(path);
            return list == null ? Collections.emptyList() : list;
        }
        return Collections.emptyList();
    }

    private static ConfigurationSection getSectionNoDefault(ConfigurationSection sec, String path) {
        // Returns null when the path is absent or does not hold a section.
        if (sec != null && sec.contains(path, true)) {
            return sec.getConfigurationSection(path);
        }
        return null;
    }
}
