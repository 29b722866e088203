/*
 * Builds the admin main menu and three paged lists of promo codes (all, expired, upcoming) as
 * inventories. openMain shows five entry items. The three public list openers all go through
 * openPaged, which clamps the page and puts navigation in the bottom row. It then fills the first
 * 27 slots with one paper item per code and binds each slot to its code on the CodesMenuHolder.
 * The full list is read and sorted here from the codes section, while the expired and upcoming
 * lists come from the caller in the order given. Every screen requires the mpromocodes.admin
 * permission.
 */
package Zallero.mPromoCodes.menu;

import Zallero.mPromoCodes.MPromoCodes;
import Zallero.mPromoCodes.localization.LocalizationService;
import Zallero.mPromoCodes.util.Msg;

import java.util.ArrayList;
import java.util.Collections;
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

public final class CodesMenu {

    /**
     * A list inventory of 36 slots is 27 content slots (0 to 26) plus a bottom row of 9 (27 to
     * 35), where previous, back and next sit at 30, 31 and 32.
     */
    public static final int SIZE_MAIN = 27;
    public static final int SIZE_LIST = 36;

    public static final int SLOT_PREV = 30;
    public static final int SLOT_BACK = 31;
    public static final int SLOT_NEXT = 32;

    /**
     * The number of codes per page; it must stay at most SLOT_PREV, or code items would be written
     * over the navigation slots after those are placed.
     */
    private static final int CONTENT_SLOTS = 27;

    private CodesMenu() {}

    /**
     * Chooses both the holder screen and which date line each code item shows.
     */
    private enum ListMode {
        ALL,
        EXPIRED,
        UPCOMING
    }

    private static MPromoCodes mp(JavaPlugin plugin) {
        return (MPromoCodes) plugin;
    }

    public static void openMain(Player player, JavaPlugin rawPlugin) {
        MPromoCodes plugin = mp(rawPlugin);
        LocalizationService lang = plugin.getLocalization();

        if (!player.hasPermission("mpromocodes.admin")) {
            lang.send(player, "admin.common.no-permission");
            return;
        }

        // The main screen holder carries no code and page 1.
        CodesMenuHolder holder = new CodesMenuHolder(CodesMenuHolder.Screen.MAIN);
        Inventory inventory = holder.createInventory(SIZE_MAIN, lang.text(player, "gui.main.title"));
        fill(inventory);

        // The five entries sit in the middle row of the 27-slot inventory, at slots 10, 11, 13, 15
        // and 16.
        inventory.setItem(10, item(
            Material.LIME_WOOL,
            lang.text(player, "gui.main.create-name"),
            lang.lines(player, "gui.main.create-lore")
        ));

        inventory.setItem(11, item(
            Material.RED_WOOL,
            lang.text(player, "gui.main.delete-name"),
            lang.lines(player, "gui.main.delete-lore")
        ));

        inventory.setItem(13, item(
            Material.PAPER,
            lang.text(player, "gui.main.all-name"),
            lang.lines(player, "gui.main.all-lore")
        ));

        inventory.setItem(15, item(
            Material.CLOCK,
            lang.text(player, "gui.main.expired-name"),
            lang.lines(player, "gui.main.expired-lore")
        ));

        inventory.setItem(16, item(
            Material.ENDER_EYE,
            lang.text(player, "gui.main.upcoming-name"),
            lang.lines(player, "gui.main.upcoming-lore")
        ));

        player.openInventory(inventory);
    }

    public static void openAllCodesPaged(Player player, JavaPlugin plugin, int page) {
        openPaged(player, plugin, "gui.list.title-all", getAllCodes(plugin), page, ListMode.ALL);
    }

    /**
     * The caller decides which codes count as expired and their order; the list is shown as given.
     */
    public static void openExpiredPaged(Player player, JavaPlugin plugin, int page, List<String> expired) {
        openPaged(player, plugin, "gui.list.title-expired", expired, page, ListMode.EXPIRED);
    }

    public static void openNotStartedPaged(Player player, JavaPlugin plugin, int page, List<String> future) {
        openPaged(player, plugin, "gui.list.title-upcoming", future, page, ListMode.UPCOMING);
    }

    private static void openPaged(
        Player player,
        JavaPlugin rawPlugin,
        String titlePath,
        List<String> codes,
        int requestedPage,
        ListMode mode
    ) {
        MPromoCodes plugin = mp(rawPlugin);
        LocalizationService lang = plugin.getLocalization();

        if (!player.hasPermission("mpromocodes.admin")) {
            lang.send(player, "admin.common.no-permission");
            return;
        }

        // Example: 60 codes give ceil(60 / 27) = 3 pages; requested page 5 clamps to 3 and 0
        // clamps to 1. With no codes maxPage is still 1, so an empty page opens with only the back
        // button.
        int total = codes.size();
        int maxPage = Math.max(1, (int) Math.ceil(total / (double) CONTENT_SLOTS));
        int page = Math.min(Math.max(1, requestedPage), maxPage);

        // The switch covers every ListMode, so each list mode maps to its own screen on the
        // holder.
        CodesMenuHolder.Screen screen = switch (mode) {
            case ALL -> CodesMenuHolder.Screen.ALL_CODES;
            case EXPIRED -> CodesMenuHolder.Screen.EXPIRED_CODES;
            case UPCOMING -> CodesMenuHolder.Screen.UPCOMING_CODES;
        };

        // The holder stores the clamped page, not the requested one.
        CodesMenuHolder holder = new CodesMenuHolder(screen, null, page);
        Inventory inventory = holder.createInventory(SIZE_LIST, lang.text(player, titlePath));
        fill(inventory);

        // The previous arrow appears only past page 1 and the next arrow only before the last
        // page; otherwise those slots keep their glass.
        if (page > 1) {
            inventory.setItem(SLOT_PREV, item(
                Material.ARROW,
                lang.text(player, "gui.list.previous-name"),
                lang.lines(player, "gui.list.previous-lore", Map.of("page", page - 1))
            ));
        }

        inventory.setItem(SLOT_BACK, item(
            Material.BARRIER,
            lang.text(player, "gui.common.back"),
            lang.lines(player, "gui.list.back-lore")
        ));

        if (page < maxPage) {
            inventory.setItem(SLOT_NEXT, item(
                Material.ARROW,
                lang.text(player, "gui.list.next-name"),
                lang.lines(player, "gui.list.next-lore", Map.of("page", page + 1))
            ));
        }

        // Example: page 3 of 60 codes gives startIndex 54 and endIndex min(81, 60) = 60, so 6
        // codes fill slots 0 to 5.
        int startIndex = (page - 1) * CONTENT_SLOTS;
        int endIndex = Math.min(startIndex + CONTENT_SLOTS, total);

        int slot = 0;
        for (int index = startIndex; index < endIndex; index++) {
            String code = codes.get(index);
            // Slots are page-relative, starting at 0 on every page, so the binding maps a clicked
            // slot to the code actually shown there.
            holder.bindCode(slot, code);
            inventory.setItem(slot++, codePaperWithInfo(plugin, player, code, mode));
        }

        player.openInventory(inventory);
    }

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

    /**
     * Unlike the edit menu's helper, a null or empty lore leaves the lore unset, and empty lines
     * get no special handling.
     */
    private static ItemStack item(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();

        if (meta != null) {
            meta.displayName(Msg.component(name));

            if (lore != null && !lore.isEmpty()) {
                meta.lore(lore.stream().map(Msg::component).toList());
            }

            item.setItemMeta(meta);
        }

        return item;
    }

    /**
     * A code without a settings section is shown as enabled with no dates, and blank dates are
     * replaced by the webhook.not-available text.
     */
    private static ItemStack codePaperWithInfo(MPromoCodes plugin, Player player, String code, ListMode mode) {
        LocalizationService lang = plugin.getLocalization();
        ConfigurationSection section = plugin.getCodesFileManager().getConfig()
        .getConfigurationSection("codes." + code);

        boolean enabled = section == null || section.getBoolean("enabled", true);
        String start = section == null ? "" : section.getString("start-date", "");
        String expiry = section == null ? "" : section.getString("expiry-date", "");
        String missing = lang.text(player, "webhook.not-available");

        if (start == null || start.isBlank()) {
            start = missing;
        }

        if (expiry == null || expiry.isBlank()) {
            expiry = missing;
        }

        // ALL shows both start and expiry, EXPIRED only the expiry date and UPCOMING only the
        // start date.
        String timeLine = switch (mode) {
            case ALL -> lang.text(player, "gui.list.time-window", Map.of("start", start, "expiry", expiry));
            case EXPIRED -> lang.text(player, "gui.list.time-expired", Map.of("date", expiry));
            case UPCOMING -> lang.text(player, "gui.list.time-starts", Map.of("date", start));
        };

        String enabledValue = lang.text(player, enabled ? "gui.common.true" : "gui.common.false");

        ItemStack item = new ItemStack(Material.PAPER);
        ItemMeta meta = item.getItemMeta();

        if (meta != null) {
            meta.displayName(Msg.component(lang.text(player, "gui.list.code-name", Map.of("code", code))));

            // The lore template receives the enabled label and the chosen time line; empty lines
            // then become empty components so spacers stay blank.
            List<String> localizedLore = lang.lines(
                player,
                "gui.list.code-lore",
                Map.of("enabled", enabledValue, "time", timeLine)
            );

            meta.lore(localizedLore.stream()
            .map(line -> line.isEmpty() ? Component.empty() : Msg.component(line))
            .toList());

            item.setItemMeta(meta);
        }

        return item;
    }

    /**
     * Returns the top-level code keys sorted case-insensitively, e.g. beta, Alpha, GAMMA become
     * Alpha, beta, GAMMA; a missing section gives an empty list, which openPaged only reads.
     */
    private static List<String> getAllCodes(JavaPlugin plugin) {
        ConfigurationSection codes = mp(plugin).getCodesFileManager().getCodesSection();

        if (codes == null) {
            return Collections.emptyList();
        }

        List<String> result = new ArrayList<>(codes.getKeys(false));
        result.sort(String.CASE_INSENSITIVE_ORDER);
        return result;
    }
}
