/*
 * Runs the admin side of the promo-code GUI. It reacts to clicks in menus whose top inventory is
 * held by a CodesMenuHolder, turns some clicks into chat prompts, and applies the typed answer to
 * the codes configuration. A click does one of three things: it opens another menu, flips a
 * boolean and saves at once, or records a per-player prompt in one of two maps. The player's next
 * chat message consumes that prompt and its work is handed to runForPlayer. Every write ends in
 * saveCodes, which validates, saves and reloads, and throws CodeConfigurationException on failure.
 * Writers hold this listener's monitor and then the codes file manager's monitor, in that order on
 * every path.
 */
package Zallero.mPromoCodes.menu;

import Zallero.mPromoCodes.MPromoCodes;
import Zallero.mPromoCodes.config.PromoCodeRegistry;
import Zallero.mPromoCodes.localization.LocalizationService;
import Zallero.mPromoCodes.util.Msg;
import Zallero.mPromoCodes.util.TimeUtil;

import io.papermc.paper.event.player.AsyncChatEvent;
import io.papermc.paper.registry.RegistryAccess;
import io.papermc.paper.registry.RegistryKey;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Statistic;
import org.bukkit.advancement.Advancement;
import org.bukkit.block.Biome;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public class CodesMenuListener implements Listener {

    /**
     * Kinds of chat prompt a player can be waiting on. CREATE and DELETE are stored in the pending
     * map. Every other value travels inside a PendingEdit in pendingEdit, together with the code
     * it targets.
     */
    private enum Pending {
        CREATE,
        DELETE,

        // Edit string inputs
        TITLE_FADEIN,
        TITLE_STAY,
        TITLE_FADEOUT,
        TITLE_MAIN,
        TITLE_SUB,

        GLOBAL_USE,
        PLAYER_USE_LIMIT,

        PERMISSION,

        START_DATE,
        EXPIRY_DATE,

        REWARD_COMMAND,
        REWARD_MESSAGE,
        COOLDOWN,

        CONDITION_PERMISSION,
        CONDITION_WORLD,
        CONDITION_WORLDS,

        CONDITION_MIN_PLAYTIME,
        CONDITION_MAX_PLAYTIME,

        CONDITION_INVENTORY_SPACE,
        CONDITION_GAMEMODE,

        CONDITION_LEVEL_MIN,
        CONDITION_LEVEL_MAX,
        CONDITION_XP_MIN,
        CONDITION_XP_MAX,
        CONDITION_HEALTH_MIN,
        CONDITION_HEALTH_MAX,
        CONDITION_FOOD_MIN,
        CONDITION_FOOD_MAX,
        CONDITION_BIOME,
        CONDITION_Y_MIN,
        CONDITION_Y_MAX,
        CONDITION_HOLDING_ITEM,
        CONDITION_HAS_ITEM,
        CONDITION_ADVANCEMENT,
        CONDITION_STATISTIC
    }

    /**
     * One field-edit prompt: the kind of value expected, the code key captured when the slot was
     * clicked, and which menu to reopen once the answer is handled or cancelled. True reopens the
     * conditions menu and false reopens the main edit menu.
     */
    private static class PendingEdit {
        final Pending type;
        final String code;
        final boolean reopenConditionsMenu;

        PendingEdit(Pending type, String code, boolean reopenConditionsMenu) {
            this.type = type;
            this.code = code;
            this.reopenConditionsMenu = reopenConditionsMenu;
        }
    }

    /**
     * Result of parsing a has-item answer. The amount is at least 1 and the material is never AIR
     * once parseHasItemInput returns one.
     */
    private static class ParsedHasItem {
        final Material material;
        final int amount;

        ParsedHasItem(Material material, int amount) {
            this.material = material;
            this.amount = amount;
        }
    }

    /**
     * Result of parsing a statistic condition. material is set only for item and block statistics,
     * and entityType only for entity statistics. max is null when the input carried no usable
     * upper bound, while min is always present.
     */
    private static class ParsedStatisticInput {
        final Statistic statistic;
        final Material material;
        final EntityType entityType;
        final int min;
        final Integer max;

        ParsedStatisticInput(Statistic statistic, Material material, EntityType entityType, int min, Integer max) {
            this.statistic = statistic;
            this.material = material;
            this.entityType = entityType;
            this.min = min;
            this.max = max;
        }
    }

    /**
     * Unchecked failure raised by saveCodes and rollbackUnsavedCodes. onClick and the chat tasks
     * catch it and pass it to reportConfigurationFailure, so a failed save becomes a log line and
     * a chat message instead of an exception leaving the event handler.
     */
    private static final class CodeConfigurationException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        private CodeConfigurationException(String message) {
            super(message);
        }

        private CodeConfigurationException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    private final JavaPlugin plugin;
    /**
     * Create or delete prompts waiting for a chat answer, keyed by player UUID. The map is
     * concurrent because the chat event that reads and removes entries is asynchronous, while
     * clicks add them.
     */
    private final Map<UUID, Pending> pending = new ConcurrentHashMap<>();
    /**
     * Field-edit prompts waiting for a chat answer. Whenever a click adds an entry to one of the
     * two maps it removes the player from the other, so each player has at most one prompt across
     * both.
     */
    private final Map<UUID, PendingEdit> pendingEdit = new ConcurrentHashMap<>();

    public CodesMenuListener(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Casts the plugin on every call, so the listener must be built with the MPromoCodes instance.
     * Any other JavaPlugin fails with a ClassCastException the first time a helper needs it.
     */
    private MPromoCodes mp() {
        return (MPromoCodes) plugin;
    }

    private LocalizationService lang() {
        return mp().getLocalization();
    }

    private void send(Player player, String path) {
        lang().send(player, path);
    }

    private void send(Player player, String path, Map<String, ?> placeholders) {
        lang().send(player, path, placeholders);
    }

    /**
     * Sends a localized multi-line entry one line at a time through Msg; the statistic syntax help
     * uses it.
     */
    private void sendLines(Player player, String path) {
        lang().lines(player, path).forEach(line -> Msg.send(player, line));
    }

    /**
     * Looks up the localized display label of a field under admin.fields. The integer and double
     * condition helpers pass their config path segment straight in as this key, so for example
     * level-min reads admin.fields.level-min.
     */
    private String field(Player player, String key) {
        return lang().text(player, "admin.fields." + key);
    }

    /**
     * Confirms that an optional value was removed, naming the field by its localized label.
     */
    private void cleared(Player player, String fieldKey) {
        send(player, "admin.common.cleared", Map.of("field", field(player, fieldKey)));
    }

    private void updated(Player player, String fieldKey) {
        send(player, "admin.common.updated", Map.of("field", field(player, fieldKey)));
    }

    /**
     * Same confirmation, but with the new value shown; for example GLOBAL_USE with input 5 reports
     * the global-use label and 5.
     */
    private void updated(Player player, String fieldKey, Object value) {
        send(player, "admin.common.updated-value", Map.of(
                "field", field(player, fieldKey),
                "value", value
        ));
    }

    // ---------------------------
    // Helpers
    // ---------------------------
    private FileConfiguration codesConfig() {
        // The shared in-memory codes configuration; every edit here writes to it before saveCodes
        // commits.
        return mp().getCodesFileManager().getConfig();
    }

    private ConfigurationSection codesSection() {
        return mp().getCodesFileManager().getCodesSection();
    }

    /**
     * Maps typed or stored text to the exact key under the codes section. With
     * settings.case-insensitive-codes on (the default), the first key equal ignoring case wins, so
     * input summer finds SUMMER; with it off only an exact match counts. Returns null for null
     * input, a missing codes section or no match. Callers build config paths from the returned
     * key, so writes land on the existing section instead of a new key with different case.
     */
    private String findRealCodeKey(String input) {
        if (input == null) return null;

        ConfigurationSection codes = codesSection();
        if (codes == null) return null;

        boolean caseInsensitive = plugin.getConfig().getBoolean("settings.case-insensitive-codes", true);

        for (String key : codes.getKeys(false)) {
            if (caseInsensitive ? key.equalsIgnoreCase(input) : key.equals(input)) {
                return key;
            }
        }

        return null;
    }

    /**
     * Resolves the key first, so lookup by differently cased text still finds the section. Null
     * means the code is gone.
     */
    private ConfigurationSection codeSection(String code) {
        String realKey = findRealCodeKey(code);
        if (realKey == null) return null;
        return codesConfig().getConfigurationSection("codes." + realKey);
    }

    /**
     * Commits the in-memory codes config in three steps. An unsuccessful validate report triggers
     * a rollback and throws its first error, or a generic text when the error list is empty. A
     * failed file write also rolls back. A failed live reload afterwards rolls nothing back,
     * because the file is already written. Each failure ends in a CodeConfigurationException, so
     * callers send their success message only when this returns normally.
     */
    private void saveCodes() {
        PromoCodeRegistry.ReloadReport validation = mp().getPromoCodeRegistry().validate();
        if (!validation.successful()) {
            // The rollback runs before the exception is built. If the reload itself fails, its
            // exception replaces the validation one and propagates from here instead.
            rollbackUnsavedCodes();
            String firstError = validation.errors().isEmpty()
                    ? "invalid code definition" : validation.errors().getFirst();
            throw new CodeConfigurationException("Validation failed: " + firstError);
        }

        if (!mp().getCodesFileManager().save()) {
            rollbackUnsavedCodes();
            throw new CodeConfigurationException("Could not save codes.yml");
        }

        // Only runtime failures of the service reload are wrapped; at this point codes.yml already
        // holds the new content.
        try {
            mp().getPromoCodeService().reloadCodes();
        } catch (RuntimeException exception) {
            // The file write succeeded, but the live state could not be refreshed.
            throw new CodeConfigurationException("Could not reload codes.yml after saving", exception);
        }
    }

    /**
     * Rolls back by reloading the codes file manager. A runtime failure during that reload is
     * wrapped, so callers still see a single exception type.
     */
    private void rollbackUnsavedCodes() {
        try {
            mp().getCodesFileManager().reload();
        } catch (RuntimeException rollbackError) {
            throw new CodeConfigurationException("Could not restore codes.yml after a rejected edit", rollbackError);
        }
    }

    // ---------------------------
    // Click
    // ---------------------------
    @EventHandler
    public synchronized void onClick(InventoryClickEvent e) {
        // Entry point for all inventory clicks. The instance monitor and then the file manager
        // monitor are held for the whole click, so a click cannot interleave with a chat edit,
        // create or delete that takes the same two locks. A CodeConfigurationException from a save
        // is reported to the clicking player instead of propagating.
        try {
            handleClick(e);
        } catch (CodeConfigurationException exception) {
            if (e.getWhoClicked() instanceof Player player) {
                reportConfigurationFailure(player, exception);
            }
        }
    }

    private void handleClick(InventoryClickEvent e) {
        synchronized (mp().getCodesFileManager()) {
            handleClickLocked(e);
        }
    }

    private void handleClickLocked(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player p)) return;

        // getHolder(false) reads the holder without taking a block-state snapshot. Any inventory
        // not held by a CodesMenuHolder returns here, before anything is cancelled.
        InventoryHolder rawHolder = e.getView().getTopInventory().getHolder(false);
        if (!(rawHolder instanceof CodesMenuHolder holder)) return;

        // Cancelled before the permission and slot checks. Any click while one of these menus is
        // open moves no items, including clicks in the player's own inventory below it.
        e.setCancelled(true);

        // Rechecked on every click because the permission can be removed while the menu is open.
        // Closing the inventory stops further clicks.
        if (!p.hasPermission("mpromocodes.admin")) {
            p.closeInventory();
            send(p, "admin.common.no-permission");
            return;
        }

        CodesMenuHolder.Screen screen = holder.screen();

        boolean isMain = (screen == CodesMenuHolder.Screen.MAIN);
        boolean isAll = (screen == CodesMenuHolder.Screen.ALL_CODES);
        boolean isExpired = (screen == CodesMenuHolder.Screen.EXPIRED_CODES);
        boolean isNotStarted = (screen == CodesMenuHolder.Screen.UPCOMING_CODES);
        boolean isEdit = (screen == CodesMenuHolder.Screen.EDIT_CODE);
        boolean isConditions = (screen == CodesMenuHolder.Screen.EDIT_CONDITIONS);

        // Raw slots at or above the top inventory's size belong to the player's own inventory, and
        // negative ones are clicks outside the window. Both are ignored, already cancelled.
        if (e.getRawSlot() < 0 || e.getRawSlot() >= e.getView().getTopInventory().getSize()) return;

        ItemStack it = e.getCurrentItem();
        if (it == null || it.getType().isAir()) return;
        // Black stained glass panes act as filler and never trigger anything on any screen.
        if (it.getType() == Material.BLACK_STAINED_GLASS_PANE) return;

        // -------- Main --------
        if (isMain) {
            // The main screen dispatches on the clicked item type alone; types not listed do
            // nothing. Create and delete close the menu and wait for a name in chat, and they drop
            // any pending field edit so only one prompt is open.
            switch (it.getType()) {
                case LIME_WOOL -> {
                    pending.put(p.getUniqueId(), Pending.CREATE);
                    pendingEdit.remove(p.getUniqueId());
                    p.closeInventory();
                    send(p, "admin.create.prompt");
                    send(p, "admin.common.cancel-help");
                }
                case RED_WOOL -> {
                    pending.put(p.getUniqueId(), Pending.DELETE);
                    pendingEdit.remove(p.getUniqueId());
                    p.closeInventory();
                    send(p, "admin.delete.prompt");
                    send(p, "admin.common.cancel-help");
                }
                case PAPER      -> CodesMenu.openAllCodesPaged(p, plugin, 1);
                // Expired and upcoming lists are computed fresh at each open and passed to the
                // paged view starting at page 1.
                case CLOCK      -> CodesMenu.openExpiredPaged(p, plugin, 1, findExpiredCodes());
                case ENDER_EYE  -> CodesMenu.openNotStartedPaged(p, plugin, 1, findNotStartedCodes());
            }
            return;
        }

        // -------- Lists --------
        if (isAll || isExpired || isNotStarted) {
            // The page recorded in the holder is the one currently shown; arrows move relative to
            // it.
            int page = holder.page();

            // The barrier returns to the main screen from any of the three lists.
            if (it.getType() == Material.BARRIER) {
                CodesMenu.openMain(p, plugin);
                return;
            }

            if (it.getType() == Material.ARROW) {
                int targetPage = page;
                // SLOT_PREV and SLOT_NEXT hold the previous and next arrows. An arrow in any other
                // slot reopens the same page. Page is clamped at 1 here only; the upper bound is
                // left to the paged open methods.
                if (e.getRawSlot() == CodesMenu.SLOT_PREV) targetPage = page - 1;
                if (e.getRawSlot() == CodesMenu.SLOT_NEXT) targetPage = page + 1;
                if (targetPage < 1) targetPage = 1;

                // The same list kind is reopened. The expired and upcoming lists are recomputed,
                // so a code that crossed its date since the last page drops out.
                if (isAll) {
                    CodesMenu.openAllCodesPaged(p, plugin, targetPage);
                } else if (isExpired) {
                    CodesMenu.openExpiredPaged(p, plugin, targetPage, findExpiredCodes());
                } else {
                    CodesMenu.openNotStartedPaged(p, plugin, targetPage, findNotStartedCodes());
                }
                return;
            }

            if (it.getType() == Material.PAPER) {
                // IMPORTANT: do NOT use getItemMeta(); rely on fixed slot -> code mapping
                String code = holder.codeAt(e.getRawSlot());
                if (code == null) return;

                // The stored key is resolved again because the code may have been deleted since
                // the list was drawn.
                String realKey = findRealCodeKey(code);
                if (realKey == null) {
                    send(p, "admin.common.code-not-found", Map.of("code", code));
                    return;
                }

                CodesEditMenu.open(p, plugin, realKey);
            }
            return;
        }

        // -------- Edit --------
        if (isEdit) {
            // The code recorded in the holder is resolved again on every click. If it was deleted
            // meanwhile, the player is told and nothing changes.
            String code = holder.code();

            String realKey = findRealCodeKey(code);
            if (realKey == null) {
                send(p, "admin.common.code-not-found", Map.of("code", code));
                return;
            }
            // From here on, paths are built from the exact stored key, so codes.<code> addresses
            // the existing section even when the holder held different casing.
            code = realKey;

            if (it.getType() == Material.BARRIER) {
                // The back button always returns to page 1 of the all-codes list, whichever list
                // the edit menu was opened from.
                CodesMenu.openAllCodesPaged(p, plugin, 1);
                return;
            }

            int slot = e.getRawSlot();
            ConfigurationSection sec = codeSection(code);
            if (sec == null) {
                send(p, "admin.common.code-not-found", Map.of("code", code));
                return;
            }

            // Toggles / simple
            if (slot == 10) {
                boolean val = sec.getBoolean("enabled", true);
                codesConfig().set("codes." + code + ".enabled", !val);
                saveCodes();
                CodesEditMenu.open(p, plugin, code);
                return;
            }

            if (slot == 11) {
                // Unlike enabled, title.enabled is read with default false, so a missing key turns
                // the title on at the first click.
                boolean val = codesConfig().getBoolean("codes." + code + ".title.enabled", false);
                codesConfig().set("codes." + code + ".title.enabled", !val);
                saveCodes();
                CodesEditMenu.open(p, plugin, code);
                return;
            }

            // Title edit (chat)
            if (slot == 12) { askEdit(p, code, Pending.TITLE_FADEIN, "admin.prompts.title-fade-in"); return; }
            if (slot == 13) { askEdit(p, code, Pending.TITLE_STAY, "admin.prompts.title-stay"); return; }
            if (slot == 14) { askEdit(p, code, Pending.TITLE_FADEOUT, "admin.prompts.title-fade-out"); return; }
            if (slot == 15) { askEdit(p, code, Pending.TITLE_MAIN, "admin.prompts.title-main"); return; }
            if (slot == 16) { askEdit(p, code, Pending.TITLE_SUB, "admin.prompts.title-sub"); return; }

            if (slot == 19) { askEdit(p, code, Pending.GLOBAL_USE, "admin.prompts.global-use"); return; }
            // Slot 4 sits outside the main rows but still opens the per-player limit prompt.
            if (slot == 4) { askEdit(p, code, Pending.PLAYER_USE_LIMIT, "admin.prompts.player-use-limit"); return; }
            if (slot == 20) {
                // once-per-player also defaults to true when missing, so the first click on a code
                // without the key writes false.
                boolean val = sec.getBoolean("once-per-player", true);
                codesConfig().set("codes." + code + ".once-per-player", !val);
                saveCodes();
                CodesEditMenu.open(p, plugin, code);
                return;
            }
            if (slot == 21) { askEdit(p, code, Pending.PERMISSION, "admin.prompts.permission"); return; }

            if (slot == 22) { askEdit(p, code, Pending.START_DATE, "admin.prompts.start-date"); return; }
            if (slot == 23) { askEdit(p, code, Pending.EXPIRY_DATE, "admin.prompts.expiry-date"); return; }

            if (slot == 24) { askEdit(p, code, Pending.REWARD_COMMAND, "admin.prompts.reward-command"); return; }
            if (slot == 25) { askEdit(p, code, Pending.REWARD_MESSAGE, "admin.prompts.reward-message"); return; }
            if (slot == 3) { askEdit(p, code, Pending.COOLDOWN, "admin.prompts.cooldown"); return; }

            // Slot 5 switches to the conditions screen without a prompt. Clicks on any unlisted
            // slot fall through to the return below and do nothing.
            if (slot == 5) { CodesConditionsMenu.open(p, plugin, code); return; }

            return;
        }

        // -------- Conditions --------
        if (isConditions) {
            // Same resolution as the edit screen. Condition prompts store reopenConditionsMenu as
            // true, so the player comes back to this screen.
            String code = holder.code();

            String realKey = findRealCodeKey(code);
            if (realKey == null) {
                send(p, "admin.common.code-not-found", Map.of("code", code));
                return;
            }
            code = realKey;

            ConfigurationSection sec = codeSection(code);
            if (sec == null) {
                send(p, "admin.common.code-not-found", Map.of("code", code));
                return;
            }

            int slot = e.getRawSlot();

            if (slot == 10) { askEditConditions(p, code, Pending.CONDITION_PERMISSION, "admin.prompts.condition-permission"); return; }
            if (slot == 11) { askEditConditions(p, code, Pending.CONDITION_WORLD, "admin.prompts.condition-world"); return; }
            if (slot == 12) { askEditConditions(p, code, Pending.CONDITION_WORLDS, "admin.prompts.condition-worlds"); return; }
            if (slot == 13) { askEditConditions(p, code, Pending.CONDITION_MIN_PLAYTIME, "admin.prompts.condition-min-playtime"); return; }
            if (slot == 14) { askEditConditions(p, code, Pending.CONDITION_MAX_PLAYTIME, "admin.prompts.condition-max-playtime"); return; }
            if (slot == 15) { askEditConditions(p, code, Pending.CONDITION_INVENTORY_SPACE, "admin.prompts.condition-inventory-space"); return; }
            if (slot == 19) { askEditConditions(p, code, Pending.CONDITION_GAMEMODE, "admin.prompts.condition-gamemode"); return; }
            if (slot == 20) { askEditConditions(p, code, Pending.CONDITION_LEVEL_MIN, "admin.prompts.condition-level-min"); return; }
            if (slot == 21) { askEditConditions(p, code, Pending.CONDITION_LEVEL_MAX, "admin.prompts.condition-level-max"); return; }
            if (slot == 22) { askEditConditions(p, code, Pending.CONDITION_XP_MIN, "admin.prompts.condition-xp-min"); return; }
            if (slot == 23) { askEditConditions(p, code, Pending.CONDITION_XP_MAX, "admin.prompts.condition-xp-max"); return; }
            if (slot == 24) { askEditConditions(p, code, Pending.CONDITION_HEALTH_MIN, "admin.prompts.condition-health-min"); return; }
            if (slot == 25) { askEditConditions(p, code, Pending.CONDITION_HEALTH_MAX, "admin.prompts.condition-health-max"); return; }
            if (slot == 28) { askEditConditions(p, code, Pending.CONDITION_FOOD_MIN, "admin.prompts.condition-food-min"); return; }
            if (slot == 29) { askEditConditions(p, code, Pending.CONDITION_FOOD_MAX, "admin.prompts.condition-food-max"); return; }
            if (slot == 30) { askEditConditions(p, code, Pending.CONDITION_BIOME, "admin.prompts.condition-biome"); return; }
            if (slot == 31) { askEditConditions(p, code, Pending.CONDITION_Y_MIN, "admin.prompts.condition-y-min"); return; }
            if (slot == 32) { askEditConditions(p, code, Pending.CONDITION_Y_MAX, "admin.prompts.condition-y-max"); return; }
            if (slot == 33) { askEditConditions(p, code, Pending.CONDITION_HOLDING_ITEM, "admin.prompts.condition-holding-item"); return; }
            if (slot == 34) { askEditConditions(p, code, Pending.CONDITION_HAS_ITEM, "admin.prompts.condition-has-item"); return; }
            if (slot == 16) { askEditConditions(p, code, Pending.CONDITION_ADVANCEMENT, "admin.prompts.condition-advancement"); return; }
            if (slot == 37) { askEditConditions(p, code, Pending.CONDITION_STATISTIC, "admin.prompts.condition-statistic"); return; }

            // Slot 48 removes the whole conditions section, so every condition on the code is
            // cleared in one save before the screen is redrawn.
            if (slot == 48) {
                codesConfig().set("codes." + code + ".conditions", null);
                saveCodes();
                send(p, "admin.conditions-cleared");
                CodesConditionsMenu.open(p, plugin, code);
                return;
            }

            if (slot == 49) {
                CodesEditMenu.open(p, plugin, code);
                return;
            }

            return;
        }
    }

    // ---------------------------
    // Chat input (Create/Delete + EDIT)
    // ---------------------------
    @EventHandler
    public void onChat(AsyncChatEvent e) {
        // Runs on the asynchronous chat thread, so only the two concurrent maps are touched here.
        // Config edits, messages and menu reopening are passed to runForPlayer.
        Player p = e.getPlayer();

        // At most one prompt is pending: choosing create or delete drops a field edit, and a field
        // edit drops a create or delete, so the order of these checks does not matter.
        Pending action = pending.remove(p.getUniqueId());
        // remove both reads and clears the entry, so exactly one chat message answers the prompt,
        // even an invalid one. The message is cancelled, so it is not broadcast as chat.
        if (action != null) {
            e.setCancelled(true);

            // Formatting is dropped from the chat component and whitespace is trimmed before any
            // check, so " cancel " also cancels.
            String input = PlainTextComponentSerializer.plainText().serialize(e.message()).trim();

            // The word cancel, in any case, aborts a create or delete without reopening a menu; an
            // aborted field edit reopens the menu it came from.
            if (input.equalsIgnoreCase("cancel")) {
                mp().getSchedulerAdapter().runForPlayer(p, () -> send(p, "admin.common.cancelled"));
                return;
            }

            // The action is captured before scheduling, so the task still knows what to do after
            // the map entry is gone.
            mp().getSchedulerAdapter().runForPlayer(p, () -> {
                try {
                    if (action == Pending.CREATE) {
                        createCode(p, input);
                    } else if (action == Pending.DELETE) {
                        deleteCode(p, input);
                    }
                } catch (CodeConfigurationException exception) {
                    reportConfigurationFailure(p, exception);
                }
            });
            return;
        }

        // Reached only when no create or delete was pending. A missing entry means ordinary chat,
        // and the event is left alone.
        PendingEdit edit = pendingEdit.remove(p.getUniqueId());
        if (edit == null) return;

        e.setCancelled(true);

        String input = PlainTextComponentSerializer.plainText().serialize(e.message()).trim();

        if (input.equalsIgnoreCase("cancel")) {
            mp().getSchedulerAdapter().runForPlayer(p, () -> {
                send(p, "admin.common.cancelled");
                reopenAfterEdit(p, edit);
            });
            return;
        }

        // The menu is reopened after applyEdit even when the input was rejected with a validation
        // message, since those paths return normally. Only a failed save skips the reopen.
        mp().getSchedulerAdapter().runForPlayer(p, () -> {
            try {
                applyEdit(p, edit, input);
                reopenAfterEdit(p, edit);
            } catch (CodeConfigurationException exception) {
                reportConfigurationFailure(p, exception);
            }
        });
    }

    /**
     * Drops both kinds of prompt when the player leaves, so the first chat line of a later session
     * is not taken as an answer.
     */
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID playerId = event.getPlayer().getUniqueId();
        pending.remove(playerId);
        pendingEdit.remove(playerId);
    }

    private void askEdit(Player p, String code, Pending type, String promptPath) {
        // A new prompt replaces any earlier pending edit, create or delete for the same player; the
        // earlier one is silently dropped.
        pending.remove(p.getUniqueId());
        pendingEdit.put(p.getUniqueId(), new PendingEdit(type, code, false));
        p.closeInventory();
        send(p, "admin.prompt-wrapper", Map.of("prompt", lang().text(p, promptPath)));
        send(p, "admin.common.cancel-help");
    }

    /**
     * Same as askEdit, except the stored edit reopens the conditions menu afterwards.
     */
    private void askEditConditions(Player p, String code, Pending type, String promptPath) {
        pending.remove(p.getUniqueId());
        pendingEdit.put(p.getUniqueId(), new PendingEdit(type, code, true));
        p.closeInventory();
        send(p, "admin.prompt-wrapper", Map.of("prompt", lang().text(p, promptPath)));
        send(p, "admin.common.cancel-help");
    }

    /**
     * Checks the permission again, since the answer arrives after the menu was closed; a player
     * who lost it gets no menu back. The code used is the key resolved when the slot was clicked.
     */
    private void reopenAfterEdit(Player p, PendingEdit edit) {
        if (!p.hasPermission("mpromocodes.admin")) {
            return;
        }

        if (edit.reopenConditionsMenu) {
            CodesConditionsMenu.open(p, plugin, edit.code);
        } else {
            CodesEditMenu.open(p, plugin, edit.code);
        }
    }

    /**
     * Logs only the exception's message, not its cause or stack trace, at severe level. The player
     * receives the service's save-failed message.
     */
    private void reportConfigurationFailure(Player player, CodeConfigurationException exception) {
        plugin.getLogger().severe("[MPromoCodes] Admin code edit failed: " + exception.getMessage());
        Msg.send(player, mp().getPromoCodeService().msg(player, "save-failed"));
    }

    // ---------------------------
    // Apply edit
    // ---------------------------
    private synchronized void applyEdit(Player p, PendingEdit edit, String input) {
        // Takes the same two locks as onClick, in the same order, so an answer is never applied in
        // the middle of a click that is saving the same file.
        synchronized (mp().getCodesFileManager()) {
            applyEditLocked(p, edit, input);
        }
    }

    private void applyEditLocked(Player p, PendingEdit edit, String input) {
        // Checked again because time passes between the click and the chat answer.
        if (!p.hasPermission("mpromocodes.admin")) {
            send(p, "admin.common.no-permission");
            return;
        }

        String code = edit.code;

        // The code may have been deleted while the prompt was open; in that case nothing is
        // written.
        String realKey = findRealCodeKey(code);
        if (realKey == null) {
            send(p, "admin.common.code-not-found", Map.of("code", code));
            return;
        }
        code = realKey;

        ConfigurationSection sec = codeSection(code);
        if (sec == null) {
            send(p, "admin.common.code-not-found", Map.of("code", code));
            return;
        }

        // Each branch validates the input, writes one key or a small group under codes.<key>,
        // saves and confirms. Rejected input sends a message and returns without writing. "none"
        // clears an optional value: top-level fields that accept it become an empty string, and
        // conditions are removed with null.
        switch (edit.type) {
            // --------------------
            // Title durations
            // --------------------
            case TITLE_FADEIN -> {
                // Title timings accept zero or any positive integer. For example -1 and abc are
                // rejected, while 20 is stored as the number 20.
                Integer v = parseInt(input);
                if (v == null || v < 0) {
                    send(p, "admin.common.invalid-number");
                    return;
                }
                codesConfig().set("codes." + code + ".title.fade-in", v);
                saveCodes();
                updated(p, "title-fade-in", v);
            }
            case TITLE_STAY -> {
                Integer v = parseInt(input);
                if (v == null || v < 0) {
                    send(p, "admin.common.invalid-number");
                    return;
                }
                codesConfig().set("codes." + code + ".title.stay", v);
                saveCodes();
                updated(p, "title-stay", v);
            }
            case TITLE_FADEOUT -> {
                Integer v = parseInt(input);
                if (v == null || v < 0) {
                    send(p, "admin.common.invalid-number");
                    return;
                }
                codesConfig().set("codes." + code + ".title.fade-out", v);
                saveCodes();
                updated(p, "title-fade-out", v);
            }
            case TITLE_MAIN -> {
                String v = input;
                // Text without & or § is wrapped in the localized default template, with the typed
                // text as its value placeholder. Text that already has a colour marker is stored
                // as typed.
                if (!hasColorCode(v)) {
                    v = lang().text(p, "admin.input-defaults.title-main", Map.of("value", v));
                }
                codesConfig().set("codes." + code + ".title.main", v);
                saveCodes();
                updated(p, "title-main");
            }
            case TITLE_SUB -> {
                String v = input;
                if (!hasColorCode(v)) {
                    v = lang().text(p, "admin.input-defaults.title-sub", Map.of("value", v));
                }
                codesConfig().set("codes." + code + ".title.sub", v);
                saveCodes();
                updated(p, "subtitle");
            }

            // --------------------
            // Basic values
            // --------------------
            case GLOBAL_USE -> {
                Integer v = parseInt(input);
                // Accepts -1 and anything from 0 up; -2 is rejected, while 0 is stored as is.
                if (v == null || v < -1) {
                    send(p, "admin.validation.invalid-unlimited");
                    return;
                }
                codesConfig().set("codes." + code + ".global-use", v);
                saveCodes();
                updated(p, "global-use", v);
            }
            case PLAYER_USE_LIMIT -> {
                Integer v = parseInt(input);
                // Accepts -1 or any value from 1 up; 0, -2 and lower are rejected.
                if (v == null || v == 0 || v < -1) {
                    send(p, "admin.validation.invalid-player-limit");
                    return;
                }
                codesConfig().set("codes." + code + ".per-player-use-limit", v);
                saveCodes();
                updated(p, "player-use-limit", v);
            }
            case PERMISSION -> {
                // none stores an empty string instead of removing the key, the same value a newly
                // created code gets.
                if (input.equalsIgnoreCase("none")) {
                    codesConfig().set("codes." + code + ".permission-required", "");
                    saveCodes();
                    cleared(p, "permission");
                    return;
                }
                codesConfig().set("codes." + code + ".permission-required", input);
                saveCodes();
                updated(p, "permission", input);
            }

            // --------------------
            // Dates
            // --------------------
            case START_DATE -> {
                if (input.equalsIgnoreCase("none")) {
                    codesConfig().set("codes." + code + ".start-date", "");
                    saveCodes();
                    cleared(p, "start-date");
                    return;
                }
                // The date is parsed only to check it, and -1 means parsing failed. The text as
                // typed is stored, not the millisecond value.
                long ms = TimeUtil.parseExpiryMillis(input);
                if (ms == -1) {
                    send(p, "admin.validation.invalid-date");
                    return;
                }
                codesConfig().set("codes." + code + ".start-date", input);
                saveCodes();
                updated(p, "start-date");
            }
            case EXPIRY_DATE -> {
                if (input.equalsIgnoreCase("none")) {
                    codesConfig().set("codes." + code + ".expiry-date", "");
                    saveCodes();
                    cleared(p, "expiry-date");
                    return;
                }
                long ms = TimeUtil.parseExpiryMillis(input);
                if (ms == -1) {
                    send(p, "admin.validation.invalid-date");
                    return;
                }
                codesConfig().set("codes." + code + ".expiry-date", input);
                saveCodes();
                updated(p, "expiry-date");
            }

            // --------------------
            // Rewards
            // --------------------
            case REWARD_COMMAND -> {
                // Strips one leading slash, so /give @p diamond 1 becomes console: give @p diamond
                // 1. Every existing entry starting with console:, in any case, is removed first,
                // and the new one goes in at index 0. The list therefore holds a single console
                // entry at its head, and other entries keep their order.
                String cmd = input.trim();
                if (cmd.startsWith("/")) cmd = cmd.substring(1).trim();

                List<String> list = codesConfig().getStringList("codes." + code + ".commands");
                if (list == null) list = new ArrayList<>();

                list.removeIf(s -> s != null && s.toLowerCase(Locale.ROOT).startsWith("console:"));
                list.add(0, "console: " + cmd);

                codesConfig().set("codes." + code + ".commands", list);
                saveCodes();
                updated(p, "reward-command");
            }
            case REWARD_MESSAGE -> {
                String msg = input.trim();

                List<String> list = codesConfig().getStringList("codes." + code + ".commands");
                if (list == null) list = new ArrayList<>();

                // Mirrors the command case: old message: entries are dropped and the new one goes
                // at the end. For example, input Thanks! yields message: Thanks!.
                list.removeIf(s -> s != null && s.toLowerCase(Locale.ROOT).startsWith("message:"));
                list.add("message: " + msg);

                codesConfig().set("codes." + code + ".commands", list);
                saveCodes();
                updated(p, "reward-message");
            }
            case COOLDOWN -> {
                if (input.equalsIgnoreCase("none")) {
                    codesConfig().set("codes." + code + ".cooldown", "");
                    saveCodes();
                    cleared(p, "cooldown");
                    return;
                }
                // The parsed duration serves only to reject input that gives -1. The normalized
                // form from normalizeDurationInput is what gets stored and echoed back.
                long duration = TimeUtil.parseDurationMillis(input);
                if (duration == -1) {
                    send(p, "admin.validation.invalid-cooldown");
                    return;
                }
                String normalized = TimeUtil.normalizeDurationInput(input);
                codesConfig().set("codes." + code + ".cooldown", normalized);
                saveCodes();
                updated(p, "cooldown", normalized);
            }

            // --------------------
            // Conditions
            // --------------------
            case CONDITION_PERMISSION -> {
                // Condition keys are removed with null on none, unlike the top-level permission,
                // which keeps an empty string.
                if (input.equalsIgnoreCase("none")) {
                    codesConfig().set("codes." + code + ".conditions.permission", null);
                    saveCodes();
                    cleared(p, "condition-permission");
                    return;
                }
                codesConfig().set("codes." + code + ".conditions.permission", input.trim());
                saveCodes();
                updated(p, "condition-permission", input.trim());
            }
            case CONDITION_WORLD -> {
                if (input.equalsIgnoreCase("none")) {
                    codesConfig().set("codes." + code + ".conditions.world", null);
                    saveCodes();
                    cleared(p, "condition-world");
                    return;
                }

                // A single world may not contain a comma; the worlds list takes several. Setting
                // it removes conditions.worlds, so after this edit only world is set of the two.
                String world = input.trim();
                if (world.contains(",")) {
                    send(p, "admin.validation.single-world");
                    return;
                }

                codesConfig().set("codes." + code + ".conditions.world", world);
                codesConfig().set("codes." + code + ".conditions.worlds", null);
                saveCodes();
                updated(p, "condition-world", world);
            }
            case CONDITION_WORLDS -> {
                if (input.equalsIgnoreCase("none")) {
                    codesConfig().set("codes." + code + ".conditions.worlds", null);
                    saveCodes();
                    cleared(p, "condition-worlds");
                    return;
                }

                // For example "world, world_nether, " gives [world, world_nether]. Input made only
                // of commas and spaces gives an empty list and is rejected. Setting worlds removes
                // the single world key.
                List<String> worlds = parseCommaSeparatedList(input);
                if (worlds.isEmpty()) {
                    send(p, "admin.validation.invalid-worlds");
                    return;
                }

                codesConfig().set("codes." + code + ".conditions.worlds", worlds);
                codesConfig().set("codes." + code + ".conditions.world", null);
                saveCodes();
                updated(p, "condition-worlds", String.join(", ", worlds));
            }
            case CONDITION_MIN_PLAYTIME -> {
                if (input.equalsIgnoreCase("none")) {
                    codesConfig().set("codes." + code + ".conditions.min-playtime", null);
                    saveCodes();
                    cleared(p, "min-playtime");
                    return;
                }
                // Same duration check and normalization as the cooldown. The field label is passed
                // into the error so min and max share one message.
                long duration = TimeUtil.parseDurationMillis(input);
                if (duration == -1) {
                    send(p, "admin.validation.invalid-playtime", Map.of("field", field(p, "min-playtime")));
                    return;
                }
                String normalized = TimeUtil.normalizeDurationInput(input);
                codesConfig().set("codes." + code + ".conditions.min-playtime", normalized);
                saveCodes();
                updated(p, "min-playtime", normalized);
            }
            case CONDITION_MAX_PLAYTIME -> {
                if (input.equalsIgnoreCase("none")) {
                    codesConfig().set("codes." + code + ".conditions.max-playtime", null);
                    saveCodes();
                    cleared(p, "max-playtime");
                    return;
                }
                long duration = TimeUtil.parseDurationMillis(input);
                if (duration == -1) {
                    send(p, "admin.validation.invalid-playtime", Map.of("field", field(p, "max-playtime")));
                    return;
                }
                String normalized = TimeUtil.normalizeDurationInput(input);
                codesConfig().set("codes." + code + ".conditions.max-playtime", normalized);
                saveCodes();
                updated(p, "max-playtime", normalized);
            }

            case CONDITION_INVENTORY_SPACE -> {
                if (input.equalsIgnoreCase("none")) {
                    codesConfig().set("codes." + code + ".conditions.inventory-space", null);
                    saveCodes();
                    cleared(p, "inventory-space");
                    return;
                }
                // Zero and above are accepted; negative and non-numeric input is rejected.
                Integer v = parseInt(input);
                if (v == null || v < 0) {
                    send(p, "admin.common.invalid-positive-number");
                    return;
                }
                codesConfig().set("codes." + code + ".conditions.inventory-space", v);
                saveCodes();
                updated(p, "inventory-space", v);
            }

            case CONDITION_GAMEMODE -> {
                if (input.equalsIgnoreCase("none")) {
                    codesConfig().set("codes." + code + ".conditions.gamemode", null);
                    saveCodes();
                    cleared(p, "gamemode");
                    return;
                }
                // Matches a GameMode constant ignoring case, so survival becomes SURVIVAL, the
                // form that is stored.
                GameMode gameMode = parseGameMode(input);
                if (gameMode == null) {
                    send(p, "admin.validation.invalid-gamemode");
                    return;
                }
                codesConfig().set("codes." + code + ".conditions.gamemode", gameMode.name());
                saveCodes();
                updated(p, "gamemode", gameMode.name());
            }

            // Level, xp, food and y bounds go through the integer helper and health through the
            // double helper. Each writes conditions.<name> and uses <name> as the label key.
            case CONDITION_LEVEL_MIN -> handleIntegerCondition(p, code, input, "level-min");
            case CONDITION_LEVEL_MAX -> handleIntegerCondition(p, code, input, "level-max");
            case CONDITION_XP_MIN -> handleIntegerCondition(p, code, input, "xp-min");
            case CONDITION_XP_MAX -> handleIntegerCondition(p, code, input, "xp-max");
            case CONDITION_HEALTH_MIN -> handleDoubleCondition(p, code, input, "health-min");
            case CONDITION_HEALTH_MAX -> handleDoubleCondition(p, code, input, "health-max");
            case CONDITION_FOOD_MIN -> handleIntegerCondition(p, code, input, "food-min");
            case CONDITION_FOOD_MAX -> handleIntegerCondition(p, code, input, "food-max");

            case CONDITION_BIOME -> {
                if (input.equalsIgnoreCase("none")) {
                    codesConfig().set("codes." + code + ".conditions.biome", null);
                    saveCodes();
                    cleared(p, "biome");
                    return;
                }
                // For example plains resolves to minecraft:plains and is stored as PLAINS. A biome
                // from another namespace is stored with its namespace, uppercased.
                Biome biome = parseBiome(input);
                if (biome == null) {
                    send(p, "admin.validation.invalid-biome");
                    return;
                }
                String biomeValue = biomeToString(biome);
                codesConfig().set("codes." + code + ".conditions.biome", biomeValue);
                saveCodes();
                updated(p, "biome", biomeValue);
            }

            case CONDITION_Y_MIN -> handleIntegerCondition(p, code, input, "y-min");
            case CONDITION_Y_MAX -> handleIntegerCondition(p, code, input, "y-max");

            case CONDITION_HOLDING_ITEM -> {
                if (input.equalsIgnoreCase("none")) {
                    codesConfig().set("codes." + code + ".conditions.holding-item", null);
                    saveCodes();
                    cleared(p, "holding-item");
                    return;
                }

                // Material names match ignoring case, so diamond_sword becomes DIAMOND_SWORD. AIR
                // is rejected along with unknown names.
                Material material = parseMaterial(input);
                if (material == null || material == Material.AIR) {
                    send(p, "admin.validation.invalid-material");
                    return;
                }

                codesConfig().set("codes." + code + ".conditions.holding-item", material.name());
                saveCodes();
                updated(p, "holding-item", material.name());
            }

            case CONDITION_HAS_ITEM -> {
                if (input.equalsIgnoreCase("none")) {
                    codesConfig().set("codes." + code + ".conditions.has-item", null);
                    saveCodes();
                    cleared(p, "has-item");
                    return;
                }

                // Accepts a material and an amount separated by a colon or by whitespace, such as
                // diamond:5 or diamond 5. Both are stored as material DIAMOND with amount 5.
                ParsedHasItem parsed = parseHasItemInput(input);
                if (parsed == null) {
                    send(p, "admin.validation.invalid-has-item");
                    return;
                }

                codesConfig().set("codes." + code + ".conditions.has-item.material", parsed.material.name());
                codesConfig().set("codes." + code + ".conditions.has-item.amount", parsed.amount);
                saveCodes();
                updated(p, "has-item", parsed.material.name() + " x" + parsed.amount);
            }

            case CONDITION_ADVANCEMENT -> {
                if (input.equalsIgnoreCase("none")) {
                    codesConfig().set("codes." + code + ".conditions.advancement", null);
                    saveCodes();
                    cleared(p, "advancement");
                    return;
                }

                String keyRaw = input.trim();
                // fromString returns null for malformed keys, and a key without a namespace, such
                // as story/mine_stone, is taken in the minecraft namespace. The text is stored as
                // typed, not in its normalized form.
                NamespacedKey key = NamespacedKey.fromString(keyRaw);
                if (key == null) {
                    send(p, "admin.validation.invalid-advancement");
                    return;
                }

                // Rejects well-formed keys that name no advancement known to the server.
                Advancement advancement = Bukkit.getAdvancement(key);
                if (advancement == null) {
                    send(p, "admin.validation.advancement-not-found", Map.of("value", keyRaw));
                    return;
                }

                codesConfig().set("codes." + code + ".conditions.advancement", keyRaw);
                saveCodes();
                updated(p, "advancement", keyRaw);
            }

            case CONDITION_STATISTIC -> {
                if (input.equalsIgnoreCase("none")) {
                    codesConfig().set("codes." + code + ".conditions.statistic", null);
                    saveCodes();
                    cleared(p, "statistic");
                    return;
                }

                ParsedStatisticInput parsed = parseStatisticInput(input);
                if (parsed == null) {
                    sendLines(p, "admin.validation.invalid-statistic");
                    return;
                }

                String base = "codes." + code + ".conditions.statistic";
                // The whole statistic section is removed first, so a material or entity-type key
                // from an earlier statistic of another kind is not left behind. max, material and
                // entity-type are written only when present.
                codesConfig().set(base, null);
                codesConfig().set(base + ".type", parsed.statistic.name());
                codesConfig().set(base + ".min", parsed.min);
                if (parsed.max != null) {
                    codesConfig().set(base + ".max", parsed.max);
                }
                if (parsed.material != null) {
                    codesConfig().set(base + ".material", parsed.material.name());
                }
                if (parsed.entityType != null) {
                    codesConfig().set(base + ".entity-type", parsed.entityType.name());
                }
                saveCodes();
                updated(p, "statistic", parsed.statistic.name());
            }
        }
    }

    /**
     * none removes the condition. Otherwise any integer is stored, negatives included, such as
     * y-min -64. Non-numbers and values outside int range are rejected.
     */
    private void handleIntegerCondition(Player p, String code, String input, String path) {
        if (input.equalsIgnoreCase("none")) {
            codesConfig().set("codes." + code + ".conditions." + path, null);
            saveCodes();
            cleared(p, path);
            return;
        }

        Integer v = parseInt(input);
        if (v == null) {
            send(p, "admin.common.invalid-number");
            return;
        }

        codesConfig().set("codes." + code + ".conditions." + path, v);
        saveCodes();
        updated(p, path, v);
    }

    /**
     * Same shape as the integer helper but parses a double, such as health-min 10.5.
     */
    private void handleDoubleCondition(Player p, String code, String input, String path) {
        if (input.equalsIgnoreCase("none")) {
            codesConfig().set("codes." + code + ".conditions." + path, null);
            saveCodes();
            cleared(p, path);
            return;
        }

        Double v = parseDouble(input);
        if (v == null) {
            send(p, "admin.common.invalid-number");
            return;
        }

        codesConfig().set("codes." + code + ".conditions." + path, v);
        saveCodes();
        updated(p, path, v);
    }

    /**
     * Returns null instead of throwing for null, non-numeric text or values beyond int range, such
     * as 3000000000. Callers treat null as invalid input.
     */
    private static Integer parseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception ignored) {
            return null;
        }
    }

    private static Double parseDouble(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Any & or § counts, so plain text with an ampersand, such as Tom & Jerry, is kept as typed
     * without the default template.
     */
    private static boolean hasColorCode(String s) {
        if (s == null) return false;
        return s.contains("&") || s.contains("§");
    }

    /**
     * Splits on commas, trims each part and drops empty ones. Null or blank input gives an empty
     * list, never null.
     */
    private static List<String> parseCommaSeparatedList(String input) {
        List<String> out = new ArrayList<>();
        if (input == null || input.isBlank()) return out;

        for (String part : input.split(",")) {
            String value = part.trim();
            if (!value.isEmpty()) out.add(value);
        }
        return out;
    }

    /**
     * Uppercases with Locale.ROOT, so the result does not depend on the server locale. Unknown
     * names make valueOf throw and return null.
     */
    private static Material parseMaterial(String input) {
        if (input == null || input.isBlank()) return null;
        try {
            return Material.valueOf(input.trim().toUpperCase(Locale.ROOT));
        } catch (Exception ex) {
            return null;
        }
    }

    private static GameMode parseGameMode(String input) {
        if (input == null || input.isBlank()) return null;
        try {
            return GameMode.valueOf(input.trim().toUpperCase(Locale.ROOT));
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Lowercases before building the key, because namespaced keys are lowercase, and text without
     * a colon is taken in the minecraft namespace. Returns null for malformed keys or biomes
     * missing from the registry.
     */
    private static Biome parseBiome(String input) {
        if (input == null || input.isBlank()) return null;
        String raw = input.trim().toLowerCase(Locale.ROOT);
        NamespacedKey key = raw.contains(":")
                ? NamespacedKey.fromString(raw)
                : NamespacedKey.minecraft(raw);
        if (key == null) return null;
        return RegistryAccess.registryAccess().getRegistry(RegistryKey.BIOME).get(key);
    }

    /**
     * Inverse of parseBiome for storage. Vanilla biomes drop the namespace, so minecraft:desert
     * becomes DESERT, while others keep it, uppercased. A missing key or any lookup failure yields
     * UNKNOWN.
     */
    private static String biomeToString(Biome biome) {
        if (biome == null) return "UNKNOWN";
        try {
            NamespacedKey key = RegistryAccess.registryAccess().getRegistry(RegistryKey.BIOME).getKey(biome);
            if (key == null) return "UNKNOWN";
            if ("minecraft".equalsIgnoreCase(key.getNamespace())) {
                return key.getKey().toUpperCase(Locale.ROOT);
            }
            return key.toString().toUpperCase(Locale.ROOT);
        } catch (Exception ex) {
            return "UNKNOWN";
        }
    }

    private static Statistic parseStatistic(String input) {
        if (input == null || input.isBlank()) return null;
        try {
            return Statistic.valueOf(input.trim().toUpperCase(Locale.ROOT));
        } catch (Exception ex) {
            return null;
        }
    }

    private static EntityType parseEntityType(String input) {
        if (input == null || input.isBlank()) return null;
        try {
            return EntityType.valueOf(input.trim().toUpperCase(Locale.ROOT));
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Uses the colon as separator when one is present, otherwise whitespace. Anything other than
     * exactly two parts is rejected, such as diamond 5 extra.
     */
    private static ParsedHasItem parseHasItemInput(String input) {
        if (input == null || input.isBlank()) return null;

        String normalized = input.trim();
        String[] parts;
        if (normalized.contains(":")) {
            parts = normalized.split(":");
        } else {
            parts = normalized.split("\\s+");
        }

        if (parts.length != 2) return null;

        Material material = parseMaterial(parts[0]);
        Integer amount = parseInt(parts[1]);

        // The amount must be at least 1, and AIR or unknown materials are refused.
        if (material == null || material == Material.AIR || amount == null || amount < 1) return null;
        return new ParsedHasItem(material, amount);
    }

    /**
     * The input is split on whitespace, and the expected shape depends on the statistic's type.
     * Untyped: name min [max], as in JUMP 100. Item or block: name material min [max], as in
     * MINE_BLOCK stone 10 50. Entity: name entity min [max], as in KILL_ENTITY zombie 5. A max
     * lower than min is rejected.
     */
    private static ParsedStatisticInput parseStatisticInput(String input) {
        if (input == null || input.isBlank()) return null;

        String[] parts = input.trim().split("\\s+");
        if (parts.length < 2) return null;

        Statistic statistic = parseStatistic(parts[0]);
        if (statistic == null) return null;

        Statistic.Type type = statistic.getType();

        if (type == Statistic.Type.UNTYPED) {
            if (parts.length < 2 || parts.length > 3) return null;

            Integer min = parseInt(parts[1]);
            Integer max = parts.length == 3 ? parseInt(parts[2]) : null;

            if (min == null) return null;
            if (max != null && max < min) return null;

            return new ParsedStatisticInput(statistic, null, null, min, max);
        }

        if (type == Statistic.Type.ITEM || type == Statistic.Type.BLOCK) {
            if (parts.length < 3 || parts.length > 4) return null;

            Material material = parseMaterial(parts[1]);
            Integer min = parseInt(parts[2]);
            Integer max = parts.length == 4 ? parseInt(parts[3]) : null;

            if (material == null || material == Material.AIR || min == null) return null;
            if (max != null && max < min) return null;

            return new ParsedStatisticInput(statistic, material, null, min, max);
        }

        if (type == Statistic.Type.ENTITY) {
            if (parts.length < 3 || parts.length > 4) return null;

            EntityType entityType = parseEntityType(parts[1]);
            Integer min = parseInt(parts[2]);
            Integer max = parts.length == 4 ? parseInt(parts[3]) : null;

            if (entityType == null || min == null) return null;
            if (max != null && max < min) return null;

            return new ParsedStatisticInput(statistic, null, entityType, min, max);
        }

        return null;
    }

    // ================= Create / Delete (YML) =================

    private synchronized void createCode(Player p, String raw) {
        // Same two locks as the other writers, so two admins creating the same name cannot both
        // pass the existence check.
        synchronized (mp().getCodesFileManager()) {
            createCodeLocked(p, raw);
        }
    }

    private void createCodeLocked(Player p, String raw) {
        // Rechecked because the name arrives in chat after the menu closed.
        if (!p.hasPermission("mpromocodes.admin")) {
            send(p, "admin.common.no-permission");
            return;
        }

        // The name is normalized before it is validated. With the default settings it is trimmed
        // and uppercased, so summer_24 becomes SUMMER_24.
        String code = raw;
        if (plugin.getConfig().getBoolean("settings.trim-code-input", true)) {
            code = code.trim();
        }

        if (plugin.getConfig().getBoolean("settings.case-insensitive-codes", true)) {
            code = code.toUpperCase(Locale.ROOT);
        }

        // min is forced to at least 1 and max to at least min; configured min 0 and max -5 give 1
        // and 1. Length is checked before the allowed characters.
        int minLength = Math.max(1, plugin.getConfig().getInt("settings.min-code-length", 2));
        int maxLength = Math.max(minLength, plugin.getConfig().getInt("settings.max-code-length", 32));

        if (code.length() < minLength || code.length() > maxLength) {
            send(p, "admin.create.invalid-length", Map.of("min", minLength, "max", maxLength));
            return;
        }

        // Only ASCII letters, digits, underscore and hyphen pass. The name therefore has no dot
        // and stays a single path segment in codes.<name>.
        if (!code.matches("[A-Za-z0-9_\\-]+")) {
            send(p, "admin.create.invalid-name");
            return;
        }

        FileConfiguration yml = codesConfig();

        // The section is created when absent, so the duplicate scan below always has a section to
        // iterate.
        ConfigurationSection codesSec = yml.getConfigurationSection("codes");
        if (codesSec == null) {
            codesSec = yml.createSection("codes");
        }

        boolean caseInsensitive = plugin.getConfig().getBoolean("settings.case-insensitive-codes", true);
        boolean alreadyExists = false;

        // Duplicates use the same case rule as lookups; with case-insensitive codes on, Summer is
        // refused when SUMMER exists.
        for (String existingCode : codesSec.getKeys(false)) {
            if (caseInsensitive ? existingCode.equalsIgnoreCase(code) : existingCode.equals(code)) {
                alreadyExists = true;
                break;
            }
        }

        if (alreadyExists) {
            send(p, "admin.create.exists");
            return;
        }

        // New codes start enabled, once per player, with no permission or cooldown and global-use
        // -1. They get a title with fade-in 20, stay 60 and fade-out 20, and one message reward
        // from the localized default.
        yml.set("codes." + code + ".enabled", true);
        yml.set("codes." + code + ".once-per-player", true);
        yml.set("codes." + code + ".permission-required", "");
        yml.set("codes." + code + ".global-use", -1);
        yml.set("codes." + code + ".cooldown", "");

        yml.set("codes." + code + ".title.enabled", true);
        yml.set("codes." + code + ".title.main", lang().text(p, "gui.edit.default-title-main"));
        yml.set("codes." + code + ".title.sub", lang().text(p, "gui.edit.default-title-sub", Map.of("code", code)));
        yml.set("codes." + code + ".title.fade-in", 20);
        yml.set("codes." + code + ".title.stay", 60);
        yml.set("codes." + code + ".title.fade-out", 20);

        yml.set("codes." + code + ".commands", List.of("message: " + lang().text(p, "admin.create.default-reward")));

        // If validation or saving fails, saveCodes rolls back and throws, so the success message
        // is not sent.
        saveCodes();
        send(p, "admin.create.success", Map.of("code", code));
    }

    private synchronized void deleteCode(Player p, String raw) {
        synchronized (mp().getCodesFileManager()) {
            deleteCodeLocked(p, raw);
        }
    }

    private void deleteCodeLocked(Player p, String raw) {
        if (!p.hasPermission("mpromocodes.admin")) {
            send(p, "admin.common.no-permission");
            return;
        }

        // The name is resolved with the same case rule as lookups, and the key actually removed is
        // reported back; typing summer deletes SUMMER.
        String code = raw.trim();

        FileConfiguration yml = codesConfig();

        String realKey = findRealCodeKey(code);

        if (realKey == null) {
            send(p, "admin.common.code-not-found", Map.of("code", code));
            return;
        }

        // Setting the path to null removes the code's whole section.
        yml.set("codes." + realKey, null);

        saveCodes();
        send(p, "admin.delete.success", Map.of("code", realKey));
    }

    // ================= Lists =================

    private List<String> findExpiredCodes() {
        // Lists codes whose expiry-date parses to a time already passed. A value that parses to
        // -1, the failure value the edit path rejects, is skipped. The result is sorted ignoring
        // case, so pages keep a stable order.
        List<String> out = new ArrayList<>();
        ConfigurationSection codes = codesSection();
        if (codes == null) return out;

        long now = System.currentTimeMillis();

        for (String code : codes.getKeys(false)) {
            ConfigurationSection sec = codes.getConfigurationSection(code);
            if (sec == null) continue;

            long expiry = TimeUtil.parseExpiryMillis(sec.getString("expiry-date", ""));
            if (expiry == -1) continue;

            // Only a time strictly later than the expiry counts; at the exact millisecond the code
            // is not yet listed.
            if (now > expiry) out.add(code);
        }

        out.sort(String.CASE_INSENSITIVE_ORDER);
        return out;
    }

    /**
     * Mirrors the expired list for start-date: lists codes whose start time lies in the future,
     * skipping values that parse to -1, sorted ignoring case.
     */
    private List<String> findNotStartedCodes() {
        List<String> out = new ArrayList<>();
        ConfigurationSection codes = codesSection();
        if (codes == null) return out;

        long now = System.currentTimeMillis();

        for (String code : codes.getKeys(false)) {
            ConfigurationSection sec = codes.getConfigurationSection(code);
            if (sec == null) continue;

            long start = TimeUtil.parseExpiryMillis(sec.getString("start-date", ""));
            if (start == -1) continue;

            if (now < start) out.add(code);
        }

        out.sort(String.CASE_INSENSITIVE_ORDER);
        return out;
    }
}
