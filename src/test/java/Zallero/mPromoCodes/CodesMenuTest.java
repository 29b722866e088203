/*
 * Drives the /codes admin menu of a started plugin as a player would: commands open inventories,
 * clicks hit the slot found by material and by the plain-text start of the display name, and
 * prompts are answered in chat. After each change the tests reload codes.yml from disk to check
 * what was written. They also redeem codes as a second player to check the change took effect. A
 * chat prompt closes the menu, takes the player's next chat line instead of public chat, and then
 * the screen opens again; edit wraps that cycle for one value and typeAll for a list of them.
 * Prompts end on an answer, a cancel, a quit or a newer prompt.
 */
package Zallero.mPromoCodes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/** /codes menu: the main menu, creating and deleting codes by chat, the lists, the edit and conditions screens. */
class CodesMenuTest extends PluginTestBase {
    /**
     * Same text whether the menu refuses on opening or on a later click.
     */
    private static final String NO_PERMISSION = "You don't have permission to do that.";
    /**
     * Shown when a value passes the field's own check but the whole code then fails, so nothing is
     * written.
     */
    private static final String SAVE_FAILED = "The change could not be saved. See the console.";

    // ---------------------------------------------------------------- helpers

    private static String plain(Component component) {
        // A missing name becomes "", which every prefix except "" fails to match.
        return component == null ? "" : PlainTextComponentSerializer.plainText().serialize(component);
    }

    private static String name(ItemStack item) {
        // Items without meta get "" as their name.
        return item == null || !item.hasItemMeta() ? "" : plain(item.getItemMeta().displayName());
    }

    private String title(StandInPlayer player) {
        // "(closed)" appears only in assertion messages, when a prompt or a refusal has closed the
        // menu.
        return player.hasInventoryOpen() ? plain(player.getOpenInventory().title()) : "(closed)";
    }

    /** The first slot of the open menu holding that material with a name starting with the prefix, or -1. */
    private int find(StandInPlayer player, Material material, String namePrefix) {
        // Only the menu's top inventory is searched, and the first match in slot order wins.
        // Buttons that share a material, such as the LIME_DYE toggles, need a prefix that tells
        // them apart. An empty prefix matches any item of that material.
        Inventory top = player.getOpenInventory().getTopInventory();
        for (int slot = 0; slot < top.getSize(); slot++) {
            ItemStack item = top.getItem(slot);
            if (item != null && item.getType() == material && name(item).startsWith(namePrefix)) {
                return slot;
            }
        }
        return -1;
    }

    private void click(StandInPlayer player, Material material, String namePrefix) {
        int slot = find(player, material, namePrefix);
        // The failure names the open screen, so a missing button shows where the test actually
        // was.
        assertNotEquals(-1, slot, material + " \"" + namePrefix + "\" not in " + title(player));
        // Cleared first so that messages() afterwards holds only what this click produced.
        player.clearMessages();
        server.click(player, slot);
    }

    private List<String> lore(StandInPlayer player, Material material, String namePrefix) {
        // Lore lines go through plain, so colour codes are dropped before comparing.
        ItemStack item = player.getOpenInventory().getTopInventory().getItem(find(player, material, namePrefix));
        return item.getItemMeta().lore().stream().map(CodesMenuTest::plain).toList();
    }

    /** Names of the code papers on the open list page. */
    private List<String> papers(StandInPlayer player) {
        // Collected in slot order, so the lists compared in tests reflect the menu's sort order.
        Inventory top = player.getOpenInventory().getTopInventory();
        List<String> names = new ArrayList<>();
        for (int slot = 0; slot < top.getSize(); slot++) {
            if (top.getItem(slot) != null && top.getItem(slot).getType() == Material.PAPER) {
                names.add(name(top.getItem(slot)));
            }
        }
        return names;
    }

    /** Chats (the prompt's answer); the reply's main-thread work runs in the tick chat ends with. */
    private String say(StandInPlayer player, String text) {
        // Cleared first so the returned text is only the reply to this line.
        player.clearMessages();
        server.chat(player, text);
        return String.join("\n", player.messages());
    }

    /** Clicks a button whose value is typed in chat, then types it; returns what the player was told. */
    private String edit(StandInPlayer player, Material material, String namePrefix, String input) {
        // Checks that the prompt really took over: the menu is closed and the cancel hint was the
        // last message.
        click(player, material, namePrefix);
        assertFalse(player.hasInventoryOpen(), "the prompt closes the menu");
        assertEquals("Type cancel to cancel.", player.lastMessage());
        return say(player, input);
    }

    private void openEdit(StandInPlayer player, String code) {
        server.command(player, "/codes menu");
        // Goes through the All codes list, so the code must be on that list's first page.
        click(player, Material.PAPER, "All codes");
        click(player, Material.PAPER, code);
        assertEquals("Edit: " + code, title(player));
    }

    private YamlConfiguration codes() {
        // Reloaded on each call, so it always shows what is currently saved on disk.
        return YamlConfiguration.loadConfiguration(codesFile());
    }

    private String codesText() throws IOException {
        // Raw text snapshot; comparing two snapshots proves a refused edit left the file byte for
        // byte unchanged.
        return Files.readString(codesFile().toPath());
    }

    // ---------------------------------------------------------------- main menu, create, delete

    @Test
    void mainMenuOpensForAdminsOnly() throws IOException {
        start(code("ALPHA"));
        StandInPlayer admin = joinOp("Admin");
        StandInPlayer steve = join("Steve");

        server.command(admin, "/codes menu");
        assertEquals("MPromoCodes", title(admin));
        // Each of the five main-menu buttons must be present under any name.
        for (Material button : List.of(Material.LIME_WOOL, Material.RED_WOOL, Material.PAPER, Material.CLOCK, Material.ENDER_EYE)) {
            assertNotEquals(-1, find(admin, button, ""), button.name());
        }
        // The click event is cancelled and the same menu stays open, so items cannot be taken out.
        assertTrue(server.click(admin, 0).isCancelled(), "menu items cannot be taken");
        assertEquals("MPromoCodes", title(admin));

        server.command(steve, "/codes menu");
        assertFalse(steve.hasInventoryOpen());
        assertEquals(NO_PERMISSION, steve.lastMessage());
        server.command(server.console(), "codes menu");
        assertEquals("Only players can open the menu.", server.console().lastMessage());

        // Permission is checked again on each click, not only on opening: after it is revoked, the
        // list click closes the menu and refuses.
        admin.setPermission("mpromocodes.admin", false);
        click(admin, Material.PAPER, "All codes");
        assertFalse(admin.hasInventoryOpen());
        assertEquals(NO_PERMISSION, admin.lastMessage());
    }

    @Test
    void createdCodeIsWrittenAndRedeems() throws IOException {
        start(code("ALPHA"));
        StandInPlayer admin = joinOp("Admin");
        StandInPlayer steve = join("Steve");

        server.command(admin, "/codes menu");
        click(admin, Material.LIME_WOOL, "Create code");
        assertFalse(admin.hasInventoryOpen());
        // Both prompt lines arrive from the click, since click cleared older messages.
        assertEquals(List.of("Type the name of the new code in chat:", "Type cancel to cancel."), admin.messages());
        // The answer is trimmed and upper-cased: " summer_24 " becomes SUMMER_24.
        assertEquals("Code SUMMER_24 created.", say(admin, " summer_24 "));
        // The prompt swallows the chat line, so other players never see it.
        assertTrue(steve.messages().stream().noneMatch(message -> message.contains("summer_24")), "the answer is not public chat");

        YamlConfiguration codes = codes();
        assertTrue(codes.getBoolean("codes.SUMMER_24.enabled"));
        // A new code is enabled and gets one default message reward, stored with a space after
        // "message:".
        assertEquals(List.of("message: &aThanks for redeeming this code!"), codes.getStringList("codes.SUMMER_24.commands"));
        String result = redeem(steve, "summer_24");
        assertTrue(result.contains("You redeemed the code SUMMER_24"), result);
        assertTrue(result.contains("Thanks for redeeming this code!"), result);
        // A new code's default title is shown on redeem.
        assertEquals(List.of("Code redeemed! / You redeemed SUMMER_24"), steve.titles());
    }

    @Test
    void createRefusesBadNamesAndExistingCodesAndCancels() throws IOException {
        start(code("ALPHA"));
        StandInPlayer admin = joinOp("Admin");
        // Snapshot to prove that none of the refused or cancelled answers below writes anything.
        String before = codesText();

        // Each pair is an answer and its reply. "Cancel" in mixed case still cancels, "X" is below
        // the 2-character minimum, and "alpha" clashes with ALPHA because names are matched
        // without case by default.
        List<List<String>> answers = List.of(
                List.of("bad.name", "A code may contain only letters, numbers, _ and -."),
                List.of("X", "A code must be between 2 and 32 characters long."),
                List.of("alpha", "A code with that name already exists."),
                List.of("Cancel", "Cancelled."));
        for (List<String> answer : answers) {
            server.command(admin, "/codes menu");
            click(admin, Material.LIME_WOOL, "Create code");
            assertEquals(answer.get(1), say(admin, answer.get(0)), answer.get(0));
        }
        assertEquals(before, codesText());
        // Once answered, the prompt is gone and the next line is ordinary chat, shown as "<Admin>
        // NEWCODE".
        assertEquals("<Admin> NEWCODE", say(admin, "NEWCODE"), "an answered prompt no longer takes chat");

        server.command(admin, "/codes menu");
        click(admin, Material.LIME_WOOL, "Create code");
        // Quitting and rejoining drops the open prompt, so LATER goes to public chat.
        server.quit(admin);
        admin = joinOp("Admin");
        assertEquals("<Admin> LATER", say(admin, "LATER"), "leaving drops the prompt");
        assertEquals(before, codesText());

        // A new prompt drops an unanswered one of the other kind.
        openEdit(admin, "ALPHA");
        // This field prompt is left open and then replaced by the create prompt. Cancelling that
        // one leaves no prompt at all, so "7" is plain chat.
        click(admin, Material.CLOCK, "Fade-in");
        server.command(admin, "/codes menu");
        click(admin, Material.LIME_WOOL, "Create code");
        assertEquals("Cancelled.", say(admin, "cancel"));
        assertEquals("<Admin> 7", say(admin, "7"), "the field edit was dropped");
        server.command(admin, "/codes menu");
        // This delete prompt is left unanswered; opening Fade-in below replaces it, so "7" reaches
        // the field.
        click(admin, Material.RED_WOOL, "Delete code");
        openEdit(admin, "ALPHA");
        assertEquals("Title fade-in set to 7.", edit(admin, Material.CLOCK, "Fade-in", "7"));
        assertEquals(7, codes().getInt("codes.ALPHA.title.fade-in"));
    }

    @Test
    void deleteByChatRemovesTheCode() throws IOException {
        start(code("ALPHA") + code("BETA"));
        StandInPlayer admin = joinOp("Admin");
        StandInPlayer steve = join("Steve");
        // A second admin keeps the edit screen of ALPHA open while it is deleted.
        StandInPlayer editor = joinOp("Editor");
        openEdit(editor, "ALPHA");

        server.command(admin, "/codes menu");
        click(admin, Material.RED_WOOL, "Delete code");
        assertEquals(List.of("Type the name of the code to delete in chat:", "Type cancel to cancel."), admin.messages());
        assertEquals("Code ALPHA deleted.", say(admin, "alpha"));
        assertFalse(codes().contains("codes.ALPHA"));
        assertTrue(codes().contains("codes.BETA"));
        // A click on the stale screen reports the code as missing instead of writing the toggle
        // back and recreating the key.
        click(editor, Material.LIME_DYE, "Code: ON");
        assertEquals("Code ALPHA was not found.", editor.lastMessage(), "an editor still open on the deleted code");
        assertFalse(codes().contains("codes.ALPHA"));

        server.command(admin, "/codes menu");
        click(admin, Material.RED_WOOL, "Delete code");
        // The not-found reply repeats the name exactly as it was typed.
        assertEquals("Code nope was not found.", say(admin, "nope"));
        assertTrue(redeem(steve, "BETA").contains("You redeemed the code BETA"));
        assertTrue(redeem(steve, "ALPHA").contains("That code doesn't exist."));
    }

    @Test
    void deleteFollowsTheCaseSettingAndNamesTheStoredKey() throws IOException {
        // Makes vip and VIP two separate codes.
        config.put("settings.case-insensitive-codes", false);
        start(code("vip") + code("VIP"));
        StandInPlayer admin = joinOp("Admin");
        StandInPlayer steve = join("Steve");

        server.command(admin, "/codes menu");
        click(admin, Material.RED_WOOL, "Delete code");
        // "Vip" matches neither key once case matters.
        assertEquals("Code Vip was not found.", say(admin, "Vip"));
        server.command(admin, "/codes menu");
        click(admin, Material.RED_WOOL, "Delete code");
        // Trimmed but not upper-cased; the reply names the stored key.
        assertEquals("Code vip deleted.", say(admin, " vip "));
        assertFalse(codes().contains("codes.vip"));
        assertTrue(codes().contains("codes.VIP"));
        assertTrue(redeem(steve, "VIP").contains("You redeemed the code VIP"));
    }

    // ---------------------------------------------------------------- lists

    @Test
    void listsShowAllExpiredAndUpcomingCodesAndPage() throws IOException {
        // 30 codes in all: ALPHA, LATER with a future start date, and E01 to E28, all of them
        // expired.
        StringBuilder yaml = new StringBuilder(code("ALPHA") + code("LATER", "start-date: \"01/01/2099 00:00\""));
        List<String> expired = new ArrayList<>();
        for (int index = 1; index <= 28; index++) {
            String name = String.format("E%02d", index);
            expired.add(name);
            yaml.append(code(name, "expiry-date: \"01/01/2020 00:00\""));
        }
        start(yaml.toString());
        StandInPlayer admin = joinOp("Admin");
        server.command(admin, "/codes menu");

        click(admin, Material.PAPER, "All codes");
        assertEquals("All codes", title(admin));
        // The page holds 27 codes in name order: ALPHA, then E01 to E26. The second page holds the
        // remaining 3.
        List<String> firstPage = new ArrayList<>(List.of("ALPHA"));
        firstPage.addAll(expired.subList(0, 26));
        assertEquals(firstPage, papers(admin));
        // The first page has no previous arrow, and the last page has no next arrow.
        assertEquals(-1, find(admin, Material.ARROW, "Previous page"));
        // A code without start or expiry dates shows N/A for both.
        assertEquals(List.of("Enabled: Yes", "Valid: N/A to N/A", "", "Click to edit"), lore(admin, Material.PAPER, "ALPHA"));
        click(admin, Material.ARROW, "Next page");
        assertEquals(List.of("E27", "E28", "LATER"), papers(admin));
        assertEquals(-1, find(admin, Material.ARROW, "Next page"));
        click(admin, Material.ARROW, "Previous page");
        assertEquals(firstPage, papers(admin));
        click(admin, Material.BARRIER, "Back");
        assertEquals("MPromoCodes", title(admin));

        click(admin, Material.CLOCK, "Expired codes");
        assertEquals("Expired codes", title(admin));
        // The expired list leaves out ALPHA and LATER: 27 on page one and E28 alone on page two.
        assertEquals(expired.subList(0, 27), papers(admin));
        click(admin, Material.ARROW, "Next page");
        assertEquals(List.of("E28"), papers(admin));
        assertTrue(lore(admin, Material.PAPER, "E28").contains("Expired: 01/01/2020 00:00"));
        click(admin, Material.BARRIER, "Back");

        click(admin, Material.ENDER_EYE, "Upcoming codes");
        assertEquals("Upcoming codes", title(admin));
        assertEquals(List.of("LATER"), papers(admin));
        assertTrue(lore(admin, Material.PAPER, "LATER").contains("Starts: 01/01/2099 00:00"));
        // A code picked from the upcoming list opens the same edit screen.
        click(admin, Material.PAPER, "LATER");
        assertEquals("Edit: LATER", title(admin));
    }

    // ---------------------------------------------------------------- edit screen

    @Test
    void editTogglesAreWrittenToCodesFile() throws IOException {
        start(code("ALPHA"));
        StandInPlayer admin = joinOp("Admin");
        StandInPlayer steve = join("Steve");
        openEdit(admin, "ALPHA");

        // A toggle writes at once, and the button keeps its material while its name flips.
        click(admin, Material.LIME_DYE, "Code: ON");
        // The default true means a missing key would also fail, so the key must be written as
        // false.
        assertFalse(codes().getBoolean("codes.ALPHA.enabled", true));
        assertNotEquals(-1, find(admin, Material.LIME_DYE, "Code: OFF"));
        assertTrue(redeem(steve, "ALPHA").contains("This code is disabled."));
        click(admin, Material.LIME_DYE, "Code: OFF");
        assertTrue(codes().getBoolean("codes.ALPHA.enabled", false));

        click(admin, Material.LIME_DYE, "Title: OFF");
        assertTrue(codes().getBoolean("codes.ALPHA.title.enabled", false));
        assertNotEquals(-1, find(admin, Material.LIME_DYE, "Title: ON"));
        // Once-per-player is on by default; turning it off lets the same player redeem twice
        // below.
        click(admin, Material.PLAYER_HEAD, "Once per player: ON");
        assertFalse(codes().getBoolean("codes.ALPHA.once-per-player", true));
        assertNotEquals(-1, find(admin, Material.PLAYER_HEAD, "Once per player: OFF"));
        assertTrue(redeem(steve, "ALPHA").contains("You redeemed the code ALPHA"));
        assertTrue(redeem(steve, "ALPHA").contains("You redeemed the code ALPHA"), "once per player is off");
        // Both redemptions showed a title, since Title was switched on above.
        assertEquals(2, steve.titles().size());

        // Back from the edit screen goes to the All codes list, not to the main menu.
        click(admin, Material.BARRIER, "Back");
        assertEquals("All codes", title(admin));
    }

    /** A button whose value is typed in chat, the answer, what the player is told, and the value then under codes.ALPHA. */
    private record Typed(Material material, String button, String input, String message, String path, Object stored) {
    }

    /** Types each value; after each the screen is open again and codes.yml holds the value. */
    private void typeAll(StandInPlayer admin, String screen, List<Typed> edits) {
        for (Typed typed : edits) {
            // The button label is the failure message, so a failing entry is easy to name.
            assertEquals(typed.message(), edit(admin, typed.material(), typed.button(), typed.input()), typed.button());
            assertEquals(screen, title(admin), typed.button());
            // The raw YAML value is compared, so types matter: Integer 5, Double 5.5, "" for a
            // cleared field, and a List for commands.
            assertEquals(typed.stored(), codes().get("codes.ALPHA." + typed.path()), typed.button());
        }
    }

    @Test
    void editChatValuesAreValidatedAndWritten() throws IOException {
        // ALPHA gets an expiry date so a later start date can conflict with it, and the title is
        // enabled.
        start(code("ALPHA", "expiry-date: \"31/12/2030 23:59\"", "title:", "  enabled: true"));
        StandInPlayer admin = joinOp("Admin");
        StandInPlayer steve = join("Steve");
        openEdit(admin, "ALPHA");
        String before = codesText();

        // Bad values: the validation message, the file as it was, the editor open again.
        assertEquals("Enter -1 (unlimited) or a number of 0 or more.", edit(admin, Material.ENDER_PEARL, "Global uses", "-2"));
        assertEquals("Enter -1 or a number above 0.", edit(admin, Material.HEART_OF_THE_SEA, "Uses per player", "0"));
        assertEquals("Please enter a valid number.", edit(admin, Material.CLOCK, "Fade-in", "soon"));
        assertEquals("Invalid date. Use dd/MM/yyyy HH:mm, e.g. 31/12/2030 23:59", edit(admin, Material.CLOCK, "Start date", "tomorrow"));
        assertEquals("Invalid duration. Example: 1h 30m", edit(admin, Material.REPEATER, "Cooldown", "1h x"));
        // cancel ends a field prompt with the same reply as in the create prompt.
        assertEquals("Cancelled.", edit(admin, Material.ENDER_PEARL, "Global uses", "cancel"));
        assertEquals(before, codesText());
        assertEquals("Edit: ALPHA", title(admin));
        // A value the field accepts but the code as a whole does not (start after expiry): neither saved nor kept in memory.
        assertEquals(SAVE_FAILED, edit(admin, Material.CLOCK, "Start date", "01/01/2031 00:00"));
        assertEquals(before, codesText());

        openEdit(admin, "ALPHA");
        // The list runs in order, so later entries see earlier ones. "none" clears expiry and
        // permission to "". "Hi" is stored as "&aHi". "1H 30M" becomes "1h30m". The reward command
        // loses its slash and is stored with a console: prefix. The reward message then replaces
        // the message entry and keeps the command.
        typeAll(admin, "Edit: ALPHA", List.of(
                new Typed(Material.ENDER_PEARL, "Global uses", "5", "Global uses set to 5.", "global-use", 5),
                new Typed(Material.HEART_OF_THE_SEA, "Uses per player", "3", "Uses per player set to 3.", "per-player-use-limit", 3),
                new Typed(Material.CLOCK, "Fade-in", "0", "Title fade-in set to 0.", "title.fade-in", 0),
                new Typed(Material.CLOCK, "Stay", "100", "Title stay set to 100.", "title.stay", 100),
                new Typed(Material.CLOCK, "Fade-out", "10", "Title fade-out set to 10.", "title.fade-out", 10),
                new Typed(Material.MAP, "Title", "Hi", "Title updated.", "title.main", "&aHi"),
                new Typed(Material.PAPER, "Subtitle", "&bfor %player%", "Subtitle updated.", "title.sub", "&bfor %player%"),
                new Typed(Material.CLOCK, "Expiry date", "none", "Expiry date cleared.", "expiry-date", ""),
                new Typed(Material.CLOCK, "Start date", "01/01/2024 00:00", "Start date updated.", "start-date", "01/01/2024 00:00"),
                new Typed(Material.REPEATER, "Cooldown", "1H 30M", "Cooldown set to 1h30m.", "cooldown", "1h30m"),
                new Typed(Material.CONDUIT, "Permission", "vip", "Permission set to vip.", "permission-required", "vip"),
                new Typed(Material.CONDUIT, "Permission", "none", "Permission cleared.", "permission-required", ""),
                new Typed(Material.COMMAND_BLOCK, "Reward command", "/give %player% diamond 2", "Reward command updated.",
                        "commands", List.of("console: give %player% diamond 2", "message:Reward for %player%")),
                new Typed(Material.PAPER, "Reward message", "&bEnjoy", "Reward message updated.",
                        "commands", List.of("console: give %player% diamond 2", "message: &bEnjoy"))));
        // Lore shows the value now saved.
        assertEquals(List.of("Now: 5", "Click to edit"), lore(admin, Material.ENDER_PEARL, "Global uses"));

        // This redeem proves the typed values work: the reward message, the filled subtitle
        // placeholder and 2 diamonds from the console command.
        String result = redeem(steve, "ALPHA");
        assertTrue(result.contains("Enjoy"), result);
        assertEquals(List.of("Hi / for Steve"), steve.titles());
        assertTrue(Arrays.stream(steve.getInventory().getStorageContents()).filter(Objects::nonNull)
                .anyMatch(item -> item.getType() == Material.DIAMOND && item.getAmount() == 2));
    }

    // ---------------------------------------------------------------- conditions screen

    @Test
    void conditionEditsAreValidatedWrittenAndCleared() throws IOException {
        start(code("ALPHA"));
        StandInPlayer admin = joinOp("Admin");
        StandInPlayer steve = join("Steve");
        openEdit(admin, "ALPHA");
        // The conditions screen opens from the edit screen.
        click(admin, Material.BOOK, "Conditions");
        assertEquals("Conditions: ALPHA", title(admin));
        String before = codesText();

        // Game mode must be one of the four names, and World takes a single world only.
        assertEquals("Unknown game mode. Use survival, creative, adventure or spectator.", edit(admin, Material.IRON_SWORD, "Game mode", "flying"));
        assertEquals("Enter a single world here; use Worlds for a list.", edit(admin, Material.GRASS_BLOCK, "World", "world,nether"));
        // An amount of 0 is refused.
        assertEquals("Invalid item. Use MATERIAL:amount, e.g. diamond:5", edit(admin, Material.CHEST_MINECART, "Required item", "diamond:0"));
        assertEquals("Invalid Min playtime. Example: 1h 30m", edit(admin, Material.CLOCK, "Min playtime", "long"));
        assertEquals("Please enter a valid number.", edit(admin, Material.GOLDEN_APPLE, "Min health", "lots"));
        // The advancement must exist on the server before it is accepted.
        assertEquals("Advancement minecraft:story/nope was not found.", edit(admin, Material.KNOWLEDGE_BOOK, "Advancement", "minecraft:story/nope"));
        assertTrue(edit(admin, Material.WRITABLE_BOOK, "Statistic", "JUMP").startsWith("Invalid statistic. Formats:\nPlain: STAT min [max]"));
        // None of the refused condition values changed the file.
        assertEquals(before, codesText());
        assertEquals("Conditions: ALPHA", title(admin));

        // Worlds trims each name and drops blank entries. Game mode, biome and items are
        // upper-cased. Max health 20 is stored as 20.0. Required item accepts "diamond 5" as well
        // as the colon form. Statistic reads type, material, min and max.
        typeAll(admin, "Conditions: ALPHA", List.of(
                new Typed(Material.TRIPWIRE_HOOK, "Permission", "vip.code", "Required permission set to vip.code.", "conditions.permission", "vip.code"),
                new Typed(Material.GRASS_BLOCK, "World", "world", "World set to world.", "conditions.world", "world"),
                new Typed(Material.COMPASS, "Worlds", "world, ,nether,", "Worlds set to world, nether.", "conditions.worlds", List.of("world", "nether")),
                new Typed(Material.CLOCK, "Min playtime", "1h 30m", "Min playtime set to 1h30m.", "conditions.min-playtime", "1h30m"),
                new Typed(Material.CLOCK, "Max playtime", "10H", "Max playtime set to 10h.", "conditions.max-playtime", "10h"),
                new Typed(Material.CHEST, "Free inventory slots", "3", "Free inventory slots set to 3.", "conditions.inventory-space", 3),
                new Typed(Material.IRON_SWORD, "Game mode", "creative", "Game mode set to CREATIVE.", "conditions.gamemode", "CREATIVE"),
                new Typed(Material.EXPERIENCE_BOTTLE, "Min level", "1", "Min level set to 1.", "conditions.level-min", 1),
                new Typed(Material.EXPERIENCE_BOTTLE, "Max level", "30", "Max level set to 30.", "conditions.level-max", 30),
                new Typed(Material.LAPIS_LAZULI, "Min XP", "0", "Min XP set to 0.", "conditions.xp-min", 0),
                new Typed(Material.LAPIS_LAZULI, "Max XP", "500", "Max XP set to 500.", "conditions.xp-max", 500),
                new Typed(Material.GOLDEN_APPLE, "Min health", "5.5", "Min health set to 5.5.", "conditions.health-min", 5.5),
                new Typed(Material.GOLDEN_APPLE, "Max health", "20", "Max health set to 20.0.", "conditions.health-max", 20.0),
                new Typed(Material.COOKED_BEEF, "Min food", "2", "Min food set to 2.", "conditions.food-min", 2),
                new Typed(Material.COOKED_BEEF, "Max food", "20", "Max food set to 20.", "conditions.food-max", 20),
                new Typed(Material.OAK_SAPLING, "Biome", "plains", "Biome set to PLAINS.", "conditions.biome", "PLAINS"),
                new Typed(Material.SCULK_SENSOR, "Min Y", "-64", "Min Y set to -64.", "conditions.y-min", -64),
                new Typed(Material.SCULK_SENSOR, "Max Y", "320", "Max Y set to 320.", "conditions.y-max", 320),
                new Typed(Material.DIAMOND_SWORD, "Held item", "diamond_sword", "Held item set to DIAMOND_SWORD.", "conditions.holding-item", "DIAMOND_SWORD"),
                new Typed(Material.CHEST_MINECART, "Required item", "diamond 5", "Required item set to DIAMOND x5.", "conditions.has-item.amount", 5),
                new Typed(Material.KNOWLEDGE_BOOK, "Advancement", "minecraft:story/mine_stone", "Advancement set to minecraft:story/mine_stone.",
                        "conditions.advancement", "minecraft:story/mine_stone"),
                new Typed(Material.WRITABLE_BOOK, "Statistic", "mine_block stone 10 20", "Statistic set to MINE_BLOCK.", "conditions.statistic.material", "STONE")));
        // Setting Worlds removed the single World key.
        assertFalse(codes().contains("codes.ALPHA.conditions.world"), "worlds replaces world");
        String saved = codesText();
        // Max level 0 is below the saved min level of 1, so the whole code is refused and the file
        // stays as saved.
        assertEquals(SAVE_FAILED, edit(admin, Material.EXPERIENCE_BOTTLE, "Max level", "0"));
        assertEquals(saved, codesText());

        // The screens are reopened so the buttons show the saved conditions.
        openEdit(admin, "ALPHA");
        click(admin, Material.BOOK, "Conditions");
        assertEquals(List.of("Now: CREATIVE", "Click to edit"), lore(admin, Material.IRON_SWORD, "Game mode"));
        assertTrue(lore(admin, Material.BOOK, "Summary").contains("Worlds: world, nether"));
        // Steve does not meet the conditions, so a condition message with "To use ALPHA" comes
        // back.
        assertTrue(redeem(steve, "ALPHA").contains("To use ALPHA"), "the conditions are in force");
        // "none" removes only that one condition key.
        assertEquals("Game mode cleared.", edit(admin, Material.IRON_SWORD, "Game mode", "none"));
        assertFalse(codes().contains("codes.ALPHA.conditions.gamemode"));

        // Removes the whole conditions section, and the buttons then show none.
        click(admin, Material.REDSTONE_BLOCK, "Clear conditions");
        assertEquals(List.of("All conditions cleared."), admin.messages());
        assertFalse(codes().contains("codes.ALPHA.conditions"));
        assertEquals(List.of("Now: none", "Click to edit"), lore(admin, Material.IRON_SWORD, "Game mode"));
        assertTrue(redeem(steve, "ALPHA").contains("You redeemed the code ALPHA"));
        // Back from the conditions screen returns to the code's edit screen.
        click(admin, Material.BARRIER, "Back");
        assertEquals("Edit: ALPHA", title(admin));
    }
}
