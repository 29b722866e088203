/*
 * Builds and opens a 36-slot admin inventory that shows the current settings of one promo code,
 * read from the codes configuration. open resolves the requested name to the stored key with
 * findRealCodeKey and reads each setting with its default. It turns the values into localized text
 * through display and value, then places one item per setting through localizedItem and item,
 * after fill has covered every slot with glass panes. The CodesMenuHolder created here records the
 * EDIT_CODE screen and the resolved key, so code reading the holder can tell which code the
 * inventory shows. Without the mpromocodes.admin permission the player only gets a message.
 */
package Zallero.mPromoCodes.menu;

import Zallero.mPromoCodes.MPromoCodes;
import Zallero.mPromoCodes.localization.LocalizationService;
import Zallero.mPromoCodes.util.Msg;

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

public final class CodesEditMenu {
    private CodesEditMenu() {}

    /**
     * Returns the key as it is spelled in the codes section, so the later lookup under
     * "codes.<key>" matches even when the typed case differs. With settings.case-insensitive-codes
     * at its default of true, input "summer" finds a stored key "SUMMER"; with it false only an
     * exact match counts. Null input, a missing section or no match give null, and the first
     * matching key in getKeys order wins.
     */
    private static String findRealCodeKey(MPromoCodes plugin, String input) {
    if (input == null) {
        return null;
    }

    ConfigurationSection codes = plugin.getCodesFileManager().getCodesSection();

    if (codes == null) {
        return null;
    }

    boolean caseInsensitive = plugin.getConfig().getBoolean("settings.case-insensitive-codes", true);

    // getKeys(false) yields only the direct children, i.e. the code names, not the settings nested
    // under them.
    for (String key : codes.getKeys(false)) {
        if (caseInsensitive ? key.equalsIgnoreCase(input) : key.equals(input)) {
            return key;
        }
    }

    return null;
}

    public static void open(Player player, JavaPlugin rawPlugin, String requestedCode) {
        // The passed plugin must be the MPromoCodes instance; any other JavaPlugin makes this cast
        // throw ClassCastException.
        MPromoCodes plugin = (MPromoCodes) rawPlugin;
        LocalizationService lang = plugin.getLocalization();

        // The permission is checked before any configuration is read, so a player without it never
        // sees code data.
        if (!player.hasPermission("mpromocodes.admin")) {
            lang.send(player, "admin.common.no-permission");
            return;
        }

        String code = findRealCodeKey(plugin, requestedCode);
        if (code == null) {
            // The name is reported as typed, since no stored key was found for it.
            lang.send(player, "admin.common.code-not-found", Map.of("code", requestedCode));
            return;
        }

        // The resolved key is looked up again under the "codes." path to get its own settings
        // section; if that yields nothing, the same not-found message is sent with the resolved
        // key.
        ConfigurationSection section = plugin.getCodesFileManager().getConfig()
        .getConfigurationSection("codes." + code);

        if (section == null) {
            lang.send(player, "admin.common.code-not-found", Map.of("code", code));
            return;
        }

        // Page is fixed at 1 because this screen has no paging; the resolved key is kept on the
        // holder alongside the EDIT_CODE screen.
        CodesMenuHolder holder = new CodesMenuHolder(CodesMenuHolder.Screen.EDIT_CODE, code, 1);
        Inventory inventory = holder.createInventory(36, lang.text(player, "gui.edit.title", Map.of("code", code)));
        // Glass goes in first so every slot not set below shows a blank pane; the setItem calls
        // that follow overwrite single slots.
        fill(inventory);

        // Both flags count as on when their keys are absent from the code's section.
        boolean enabled = section.getBoolean("enabled", true);
        boolean once = section.getBoolean("once-per-player", true);

        ConfigurationSection title = section.getConfigurationSection("title");
        // The title counts as off when the title subsection is missing; the timing defaults 20, 60
        // and 20 apply both when the subsection is missing and when a key inside it is absent.
        boolean titleEnabled = title != null && title.getBoolean("enabled", false);
        int fadeIn = title == null ? 20 : title.getInt("fade-in", 20);
        int stay = title == null ? 60 : title.getInt("stay", 60);
        int fadeOut = title == null ? 20 : title.getInt("fade-out", 20);
        // The default main and sub texts come from localization, the sub one with the code name
        // filled in.
        String titleMain = title == null
            ? lang.text(player, "gui.edit.default-title-main")
            : title.getString("main", lang.text(player, "gui.edit.default-title-main"));
        String titleSub = title == null
            ? lang.text(player, "gui.edit.default-title-sub", Map.of("code", code))
            : title.getString("sub", lang.text(player, "gui.edit.default-title-sub", Map.of("code", code)));

        // The limits read as -1 when absent and are shown below as the unlimited or default text;
        // the strings read as empty, which display turns into the localized none text.
        int globalUse = section.getInt("global-use", -1);
        int playerUseLimit = section.getInt("per-player-use-limit", -1);
        String permission = section.getString("permission-required", "");
        String startDate = section.getString("start-date", "");
        String expiryDate = section.getString("expiry-date", "");
        String cooldown = section.getString("cooldown", "");

        // The three flags become localized on/off labels, all shown through the shared toggle
        // lore.
        String enabledText = lang.text(player, enabled ? "gui.common.enabled-true" : "gui.common.enabled-false");
        String titleEnabledText = lang.text(player, titleEnabled ? "gui.common.enabled-true" : "gui.common.enabled-false");
        String onceText = lang.text(player, once ? "gui.common.enabled-true" : "gui.common.enabled-false");

        // In this 4-row layout slots 10 to 16 hold the title settings, 19 to 25 the limits,
        // permission, dates and rewards, 3 to 5 the cooldown, per-player limit and conditions, and
        // 31 the back button. The item stays LIME_DYE whatever the enabled value is.
        inventory.setItem(10, localizedItem(player, lang, Material.LIME_DYE,
            "gui.edit.code-enabled-name", "gui.common.toggle-lore", Map.of("value", enabledText)));

        inventory.setItem(11, localizedItem(player, lang, Material.LIME_DYE,
            "gui.edit.title-enabled-name", "gui.common.toggle-lore", Map.of("value", titleEnabledText)));

        inventory.setItem(12, localizedItem(player, lang, Material.CLOCK,
            "gui.edit.title-fade-in-name", "gui.edit.title-fade-in-lore", Map.of("value", fadeIn)));

        inventory.setItem(13, localizedItem(player, lang, Material.CLOCK,
            "gui.edit.title-stay-name", "gui.edit.title-stay-lore", Map.of("value", stay)));

        inventory.setItem(14, localizedItem(player, lang, Material.CLOCK,
            "gui.edit.title-fade-out-name", "gui.edit.title-fade-out-lore", Map.of("value", fadeOut)));

        inventory.setItem(15, localizedItem(player, lang, Material.MAP,
            "gui.edit.title-main-name", "gui.edit.title-main-lore", Map.of("value", titleMain)));

        inventory.setItem(16, localizedItem(player, lang, Material.PAPER,
            "gui.edit.title-sub-name", "gui.edit.title-sub-lore", Map.of("value", titleSub)));

        // For example global-use 50 is wrapped by value as gui.common.value with 50 filled in,
        // while -1 shows the unlimited text; other negative numbers are shown as plain numbers.
        inventory.setItem(19, localizedItem(player, lang, Material.ENDER_PEARL,
            "gui.edit.global-use-name", "gui.edit.global-use-lore",
            Map.of("value", globalUse == -1 ? lang.text(player, "gui.common.unlimited") : value(player, lang, globalUse))));

        inventory.setItem(20, localizedItem(player, lang, Material.PLAYER_HEAD,
            "gui.edit.once-name", "gui.common.toggle-lore", Map.of("value", onceText)));

        inventory.setItem(21, localizedItem(player, lang, Material.CONDUIT,
            "gui.edit.permission-name", "gui.edit.permission-lore", Map.of("value", display(player, lang, permission))));

        inventory.setItem(22, localizedItem(player, lang, Material.CLOCK,
            "gui.edit.start-name", "gui.edit.start-lore", Map.of("value", display(player, lang, startDate))));

        inventory.setItem(23, localizedItem(player, lang, Material.CLOCK,
            "gui.edit.expiry-name", "gui.edit.expiry-lore", Map.of("value", display(player, lang, expiryDate))));

        // The reward command and reward message items get no placeholders, so their name and lore
        // are fixed localized text.
        inventory.setItem(24, localizedItem(player, lang, Material.COMMAND_BLOCK,
            "gui.edit.reward-command-name", "gui.edit.reward-command-lore", Map.of()));

        inventory.setItem(25, localizedItem(player, lang, Material.PAPER,
            "gui.edit.reward-message-name", "gui.edit.reward-message-lore", Map.of()));

        inventory.setItem(3, localizedItem(player, lang, Material.REPEATER,
            "gui.edit.cooldown-name", "gui.edit.cooldown-lore", Map.of("value", display(player, lang, cooldown))));

        inventory.setItem(4, localizedItem(player, lang, Material.HEART_OF_THE_SEA,
            "gui.edit.player-limit-name", "gui.edit.player-limit-lore",
            Map.of("value", playerUseLimit == -1 ? lang.text(player, "gui.common.default") : value(player, lang, playerUseLimit))));

        inventory.setItem(5, localizedItem(player, lang, Material.BOOK,
            "gui.edit.conditions-name", "gui.edit.conditions-lore", Map.of()));

        inventory.setItem(31, localizedItem(player, lang, Material.BARRIER,
            "gui.common.back", "gui.edit.back-lore", Map.of()));

        player.openInventory(inventory);
    }


    /**
     * Null or blank values, including whitespace only, show the localized none text; anything else
     * is wrapped through value.
     */
    private static String display(Player player, LocalizationService lang, String value) {
        return value == null || value.isBlank()
            ? lang.text(player, "gui.common.none")
            : value(player, lang, value);
    }

    /**
     * Fills any object into the gui.common.value template under the placeholder name value, so
     * numbers and strings share one display format.
     */
    private static String value(Player player, LocalizationService lang, Object value) {
        return lang.text(player, "gui.common.value", Map.of("value", value));
    }

    /**
     * The same placeholder map is applied to the item name and to every lore line.
     */
    private static ItemStack localizedItem(
        Player player,
        LocalizationService lang,
        Material material,
        String namePath,
        String lorePath,
        Map<String, ?> placeholders
    ) {
        return item(material, lang.text(player, namePath, placeholders), lang.lines(player, lorePath, placeholders));
    }

    private static ItemStack item(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        // When getItemMeta returns null, the item is returned without a name or lore.
        if (meta != null) {
            meta.displayName(Msg.component(name));
            // Empty lore lines become Component.empty() instead of going through Msg.component, so
            // blank spacer lines from the localization stay blank.
            meta.lore(lore.stream().map(line -> line.isEmpty() ? Component.empty() : Msg.component(line)).toList());
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * A single glass pane stack with an empty display name is placed into every slot from 0 to
     * getSize() - 1, which hides the item label on hover.
     */
    private static void fill(Inventory inventory) {
        ItemStack glass = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
        ItemMeta meta = glass.getItemMeta();
        if (meta != null) {
            meta.displayName(Component.empty());
            glass.setItemMeta(meta);
        }
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            inventory.setItem(slot, glass);
        }
    }
}
