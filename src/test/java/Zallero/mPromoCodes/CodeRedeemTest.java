/*
 * Exercises redeeming through /code and /codes stats on a started plugin. Each test builds a codes
 * config with start and code, joins players, redeems through the redeem helper and checks chat,
 * titles, inventory and fired events. In every test that uses the Events listener, listen is
 * called after start; the listener collects redeem events so their use counters can be compared
 * across redemptions, and it cancels the pre-redeem event of BLOCKED. The anti-spam checks move
 * the clock with server.tickFor so that cooldown and block windows run out between attempts.
 */
package Zallero.mPromoCodes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.Statistic;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import Zallero.mPromoCodes.api.event.PromoCodePreRedeemEvent;
import Zallero.mPromoCodes.api.event.PromoCodeRedeemEvent;
import standin.StandInPlayer;

/** /code and /codes stats through the plugin: rewards, rejections, conditions and anti-spam. */
class CodeRedeemTest extends PluginTestBase {
    /**
     * Exact reply for an unknown code; the tests compare whole strings, so a change to the
     * plugin's wording breaks them.
     */
    private static final String NOT_FOUND = "That code doesn't exist.";
    private static final String NO_PERMISSION = "You don't have permission to do that.";

    /** Records redeem events and cancels the pre-redeem event of the code BLOCKED. */
    public static final class Events implements Listener {
        /**
         * Appended in firing order, so index 0 is the first redemption and the use counters can be
         * read as a sequence.
         */
        final List<PromoCodeRedeemEvent> redeemed = new ArrayList<>();

        @EventHandler
        public void onRedeem(PromoCodeRedeemEvent event) {
            redeemed.add(event);
        }

        @EventHandler
        public void onPreRedeem(PromoCodePreRedeemEvent event) {
            // Matches the stored id, which is upper case: GIFT is redeemed as "gift" and still
            // arrives here as GIFT.
            if (event.getPromoCode().id().equals("BLOCKED")) {
                event.setCancelled(true);
                // The player later sees this as plain "The event said no.", so the &c colour code
                // is rendered and not shown as text.
                event.setCancellationMessage("&cThe event said no.");
            }
        }
    }

    private Events listen() {
        Events events = new Events();
        // Needs the running plugin instance, which is why listen is called only after start.
        server.getPluginManager().registerEvents(events, plugin);
        return events;
    }

    private static int count(StandInPlayer player, Material material) {
        // Adds up the amounts of every matching stack in storage and skips empty slots, so
        // diamonds spread over several stacks count as one total.
        return Arrays.stream(player.getInventory().getStorageContents()).filter(Objects::nonNull)
                .filter(item -> item.getType() == material).mapToInt(ItemStack::getAmount).sum();
    }

    @Test
    void redeemRunsRewardsInOrderShowsTitleAndFiresEvent() throws Exception {
        // GIFT can be redeemed repeatedly up to 5 times in total, while BROKEN keeps the default
        // per-player rule; BROKEN's first command is an unknown player command, so its message
        // line must never run.
        start("""
                  GIFT:
                    once-per-player: false
                    global-use: 5
                    title:
                      enabled: true
                      main: "&aHi %player%"
                      sub: "&7%code%"
                    commands:
                      - "console:say first %player%"
                      - "console:give %player% diamond 2"
                      - "message:&asecond %code%"
                      - "player:say third"
                  BROKEN:
                    commands: ["player:nosuchcommand", "message:never"]
                """);
        Events events = listen();
        StandInPlayer steve = join("Steve");
        // player: rewards run as the player, so without this permission "[Steve] third" would not
        // appear.
        steve.setPermission("minecraft.command.say", true);

        // The rewards answer in config order, and the success line comes last; the third argument
        // of the next assert prints the reply if the list differs.
        String messages = redeem(steve, "gift");
        assertEquals(List.of("[Server] first Steve", "second GIFT", "[Steve] third", "You redeemed the code GIFT!"),
                steve.messages(), messages);
        assertEquals(2, count(steve, Material.DIAMOND));
        // A title is recorded as "main / sub" with placeholders filled and colour codes removed.
        assertEquals(List.of("Hi Steve / GIFT"), steve.titles());

        redeem(steve, "GIFT");
        assertEquals(4, count(steve, Material.DIAMOND));
        // Per-player uses include the current redemption (1, then 2); remaining global uses drop
        // from 5 to 4, then 3.
        assertEquals(List.of(1, 2), events.redeemed.stream().map(PromoCodeRedeemEvent::getPlayerUses).toList());
        assertEquals(List.of(4, 3), events.redeemed.stream().map(PromoCodeRedeemEvent::getRemainingGlobalUses).toList());
        assertTrue(events.redeemed.stream().allMatch(event -> event.getPlayer() == steve && event.getPromoCode().id().equals("GIFT")));

        // A failing reward stops the rest and tells the player; the redeem itself stays recorded.
        assertEquals("Unknown command. Type \"/help\" for help.\nSomething went wrong while giving your reward. Please contact staff.",
                redeem(steve, "BROKEN"));
        // The refusal shows the failed BROKEN run still counted as a use.
        assertEquals("You have already used this code.", redeem(steve, "BROKEN"));
        // Only the two GIFT redemptions showed a title.
        assertEquals(2, steve.titles().size());
    }

    @Test
    void codeCommandsNeedOneArgumentAndAPlayer() throws Exception {
        start(code("GIFT"));
        StandInPlayer steve = join("Steve");
        // An empty argument and two words both get the usage line.
        assertEquals("Usage: /code <code>", redeem(steve, ""));
        assertEquals("Usage: /code <code>", redeem(steve, "GIFT EXTRA"));

        // The console has no player, so both commands answer with their players-only message.
        server.command(server.console(), "code GIFT");
        server.command(server.console(), "codes stats");
        assertEquals(List.of("Only players can redeem codes.", "Only players have redeem stats."), server.console().messages());
    }

    @Test
    void rejectionsByCodeStatePermissionAndEvent() throws Exception {
        // Set before start so the plugin reads it when it loads.
        config.put("anti-spam.failed-attempt-cooldown", "1s");
        // PAUSED is written out by hand because it needs enabled: false next to its commands.
        start("  PAUSED:\n    enabled: false\n    commands: [\"message:hi\"]\n"
                + code("SOON", "start-date: \"01/01/2099 00:00\"")
                + code("OLD", "expiry-date: \"01/01/2020 00:00\"")
                + code("VIP", "permission-required: codes.vip")
                + code("BLOCKED")
                + code("FREE"));
        Events events = listen();
        StandInPlayer steve = join("Steve");

        // None of these count toward anti-spam, so each is answered at once.
        assertEquals("This code is disabled.", redeem(steve, "PAUSED"));
        assertEquals("This code isn't active yet.", redeem(steve, "SOON"));
        assertEquals("This code has expired.", redeem(steve, "OLD"));
        assertEquals(NO_PERMISSION, redeem(steve, "VIP"));
        assertEquals("The event said no.", redeem(steve, "BLOCKED"));
        // Losing the base use permission gives the same reply as lacking a code's own permission.
        steve.setPermission("mpromocodes.use", false);
        assertEquals(NO_PERMISSION, redeem(steve, "FREE"));
        steve.setPermission("mpromocodes.use", true);
        steve.setPermission("codes.vip", true);
        // endsWith, because any reward messages come before the success line.
        assertTrue(redeem(steve, "VIP").endsWith("You redeemed the code VIP!"));
        // Only VIP fired a redeem event; the cancelled BLOCKED pre-redeem fired none.
        assertEquals(1, events.redeemed.size());

        // An unknown code and a wrong length each start the failed-attempt cooldown.
        assertEquals(NOT_FOUND, redeem(steve, "NOPE"));
        // FREE exists, yet it is refused for the 1s after the failure, so the cooldown check runs
        // before the code lookup.
        assertEquals("Please wait 1s before trying another code.", redeem(steve, "FREE"));
        // 1100 ms is past the 1s cooldown.
        server.tickFor(1100);
        // One character is under the 2-character minimum, and this counts as a failure too.
        assertEquals("Codes are between 2 and 32 characters long.", redeem(steve, "X"));
        assertEquals("Please wait 1s before trying another code.", redeem(steve, "FREE"));
    }

    @Test
    void conditionsUseTheirMessagesUntilMet() throws Exception {
        // WORLDS uses a custom message with %world%, %code% and %current%; LEVEL and STAT fall
        // back to the default wording.
        start(code("WORLDS", "conditions:", "  worlds: [Nether_Base, world_end]",
                        "condition-messages:", "  world: \"&cOnly in %world% for %code%, not %current%\"")
                + code("LEVEL", "conditions:", "  level-min: 5", "  level-max: 10")
                + code("ITEM", "conditions:", "  has-item:", "    material: diamond", "    amount: 3",
                        "condition-messages:", "  has-item: \"Need %required%, have %current%\"")
                + code("STAT", "conditions:", "  statistic:", "    type: MINE_BLOCK", "    material: stone", "    min: 10"));
        StandInPlayer steve = join("Steve");

        // The allowed world names appear in lower case, and %current% is the player's world.
        assertEquals("Only in nether_base, world_end for WORLDS, not world", redeem(steve, "WORLDS"));
        // Mixed case still matches the lower-case list, so the world comparison ignores case.
        steve.setWorld("Nether_Base");
        assertTrue(redeem(steve, "WORLDS").endsWith("You redeemed the code WORLDS!"));

        // Both level bounds are inclusive: 4 fails min 5, 11 fails max 10, and 10 passes.
        steve.setLevel(4);
        assertEquals("To use LEVEL your level must be at least 5 (now: 4).", redeem(steve, "LEVEL"));
        steve.setLevel(11);
        assertEquals("To use LEVEL your level must be at most 10 (now: 11).", redeem(steve, "LEVEL"));
        steve.setLevel(10);
        assertTrue(redeem(steve, "LEVEL").endsWith("You redeemed the code LEVEL!"));

        // Two diamonds, then one more in a separate slot: the requirement adds stacks together, 2
        // + 1 = 3.
        steve.getInventory().addItem(new ItemStack(Material.DIAMOND, 2));
        assertEquals("Need DIAMOND x3, have DIAMOND x2", redeem(steve, "ITEM"));
        steve.getInventory().setItem(20, new ItemStack(Material.DIAMOND, 1));
        assertTrue(redeem(steve, "ITEM").endsWith("You redeemed the code ITEM!"));

        // The statistic minimum is inclusive: 9 fails and 10 passes.
        steve.setStatistic(Statistic.MINE_BLOCK, Material.STONE, 9);
        assertEquals("To use STAT your MINE_BLOCK statistic (9) must meet the limit 10.", redeem(steve, "STAT"));
        steve.setStatistic(Statistic.MINE_BLOCK, Material.STONE, 10);
        assertTrue(redeem(steve, "STAT").endsWith("You redeemed the code STAT!"));
    }

    @Test
    void antiSpamCoolsDownBlocksAndResetsOnSuccess() throws Exception {
        // Three failures cause a 2s block, and each failure also starts a 1s cooldown.
        config.put("anti-spam.max-failed-attempts", 3);
        config.put("anti-spam.failed-attempt-cooldown", "1s");
        config.put("anti-spam.block-time", "2s");
        start(code("GOOD") + code("LATER"));
        StandInPlayer steve = join("Steve");

        assertEquals(NOT_FOUND, redeem(steve, "NOPE"));
        assertEquals("Please wait 1s before trying another code.", redeem(steve, "GOOD"));
        // Waiting past each cooldown makes the next NOPE count as a failure instead of being
        // refused.
        server.tickFor(1100);
        assertEquals(NOT_FOUND, redeem(steve, "NOPE"));
        server.tickFor(1100);
        // A success resets the failure count to zero.
        assertTrue(redeem(steve, "GOOD").endsWith("You redeemed the code GOOD!"));

        // The success cleared the two failures: two more wrong codes do not block, the third does.
        assertEquals(NOT_FOUND, redeem(steve, "NOPE"));
        server.tickFor(1100);
        assertEquals(NOT_FOUND, redeem(steve, "NOPE"));
        server.tickFor(1100);
        assertEquals(NOT_FOUND, redeem(steve, "NOPE"));
        // The third failure in a row starts the 2s block, so even a valid code is refused.
        assertEquals("Too many wrong codes. Try again in 2s.", redeem(steve, "LATER"));
        server.tickFor(1100);
        // 1.1s after the block began, it is still in force.
        assertTrue(redeem(steve, "LATER").startsWith("Too many wrong codes."), "still blocked after the cooldown");
        // About 2.1s have now passed since the third failure, so the block has ended.
        server.tickFor(1000);
        assertTrue(redeem(steve, "LATER").endsWith("You redeemed the code LATER!"));
    }
}
