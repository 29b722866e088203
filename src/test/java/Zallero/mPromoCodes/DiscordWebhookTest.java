/*
 * Checks what the plugin posts to a Discord webhook: the test command, successful and failed
 * redeems, the event switches, and plain-content mode. Each test sets config values before start,
 * drives commands or redeems as players, then ticks the server until the local HTTP server has
 * recorded enough requests. It parses those request bodies as JSON to read the embed title and
 * named fields. Posts are read by index in the order they arrived, so a check on post(1) relies on
 * the earlier post already having been counted.
 */
package Zallero.mPromoCodes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class DiscordWebhookTest extends PluginTestBase {

    /**
     * Parses the index-th recorded request body as a JSON object; indices follow arrival order,
     * and an index past the end throws.
     */
    private JsonObject post(int index) {
        return JsonParser.parseString(http.posts().get(index)).getAsJsonObject();
    }

    /**
     * Only the first embed is read; every post checked here carries a single embed.
     */
    private static JsonObject embed(JsonObject post) {
        return post.getAsJsonArray("embeds").get(0).getAsJsonObject();
    }

    /** The value of the embed field with that name. */
    private static String field(JsonObject embed, String name) {
        // Scans the fields in order and returns the first whose name matches exactly, so a later
        // field with the same name is never seen.
        for (JsonElement field : embed.getAsJsonArray("fields")) {
            if (field.getAsJsonObject().get("name").getAsString().equals(name)) {
                return field.getAsJsonObject().get("value").getAsString();
            }
        }
        // Fails with the whole embed printed instead of returning null, so a missing field shows
        // what was actually sent.
        throw new AssertionError("No field " + name + " in " + embed);
    }

    private boolean postsReach(int count) {
        // Counts at least, not exactly: extra posts still pass here, so exact counts are asserted
        // separately where they matter.
        return server.tickUntil(() -> http.posts().size() >= count, 5000);
    }

    @Test
    void webhookTestCommandPostsEmbed() throws Exception {
        // Values put here before start are written into config.yml; the URL already points at the
        // local HTTP server.
        config.put("discord-webhook.enabled", true);
        start(null);
        StandInPlayer admin = joinOp("Admin");

        // The chat confirmation and the HTTP post are awaited separately, since one arriving does
        // not imply the other has.
        assertTrue(commandUntil(admin, "codes webhook test", "Test message sent to the Discord webhook."));
        assertTrue(postsReach(1));
        JsonObject embed = embed(post(0));
        assertEquals("MPromoCodes webhook test", embed.get("title").getAsString());
        assertEquals("Admin", field(embed, "Sent by"));
        assertEquals("The webhook works.", field(embed, "Status"));
    }

    @Test
    void webhookTestRefusesWhenDisabledOrWithoutUsableUrl() throws Exception {
        // With no overrides the webhook is not enabled, so the first attempt must be refused with
        // the disabled message.
        start(null);
        StandInPlayer admin = joinOp("Admin");
        assertTrue(commandUntil(admin, "codes webhook test", "The Discord webhook is disabled in config.yml."));

        // These settings go into the live config, so the next command reads them without a
        // restart.
        plugin.getConfig().set("discord-webhook.enabled", true);
        // A URL of only whitespace counts as unset, as the expected reply shows.
        plugin.getConfig().set("discord-webhook.url", " ");
        assertTrue(commandUntil(admin, "codes webhook test", "No Discord webhook URL is set in config.yml."));

        // A URL the HTTP client refuses is logged and gives its send permit back.
        plugin.getConfig().set("discord-webhook.url", "ftp://127.0.0.1/webhook");
        // No ticking after this command: the log line and the zero in-flight count must already
        // hold once it returns.
        server.command(admin, "codes webhook test");
        assertTrue(server.output().stream().anyMatch(line -> line.contains("Invalid Discord webhook URL.")));
        assertEquals(0, plugin.getDiscordWebhookService().inFlightCount());
        // Gives any late send time to land before asserting that nothing was posted.
        server.tickFor(200);
        assertTrue(http.posts().isEmpty());
    }

    @Test
    void redeemsArePostedWhenTheirEventsAreOn() throws Exception {
        config.put("discord-webhook.enabled", true);
        config.put("discord-webhook.events.successful-redeem", true);
        config.put("discord-webhook.events.failed-redeem", true);
        config.put("discord-webhook.events.invalid-code", true);
        // A mention in the server name shows how configured text is escaped in the embed.
        config.put("settings.server-name", "@everyone");
        start(code("GIFT"));

        assertTrue(redeem(join("Steve"), "GIFT").contains("You redeemed the code GIFT"));
        assertTrue(postsReach(1));
        JsonObject success = embed(post(0));
        assertEquals("Promo code redeemed", success.get("title").getAsString());
        assertEquals("Steve", field(success, "Player"));
        assertEquals("GIFT", field(success, "Code"));
        // GIFT is declared without any global-use limit, so its remaining uses are shown as
        // Unlimited.
        assertEquals("Unlimited", field(success, "Remaining uses"));
        // Mentions in configured text are broken up.
        assertEquals("@\u200Beveryone", field(success, "Server"));

        // An unknown code is a failed redeem with the invalid-code reason; both of those switches
        // were enabled above.
        assertTrue(redeem(join("Alex"), "NOPE").contains("That code doesn't exist."));
        assertTrue(postsReach(2));
        JsonObject failure = embed(post(1));
        assertEquals("Promo code redeem failed", failure.get("title").getAsString());
        assertEquals("Alex", field(failure, "Player"));
        assertEquals("NOPE", field(failure, "Code"));
        assertEquals("Invalid code", field(failure, "Reason"));
    }

    @Test
    void nothingIsPostedWhileAnEventSwitchIsOff() throws Exception {
        config.put("discord-webhook.enabled", true);
        config.put("discord-webhook.events.failed-redeem", true);
        start(code("GIFT"));

        // successful-redeem is left at its config default here, and the empty check below shows
        // that this redeem is not posted.
        redeem(join("Steve"), "GIFT");
        // The general failed-redeem switch alone is not enough, nor the per-reason one alone.
        redeem(join("Alex"), "NOPE");
        plugin.getConfig().set("discord-webhook.events.failed-redeem", false);
        plugin.getConfig().set("discord-webhook.events.invalid-code", true);
        redeem(join("Bob"), "NOPE");
        // Ticks before checking, so a late post would be caught; the supplier prints the posts if
        // any appear.
        server.tickFor(300);
        assertTrue(http.posts().isEmpty(), http.posts()::toString);

        // Both on: this one is posted, and it is the only post.
        plugin.getConfig().set("discord-webhook.events.failed-redeem", true);
        redeem(join("Carl"), "NOPE");
        assertTrue(postsReach(1));
        // The extra ticks after the first post confirm that no earlier redeem produces a late
        // second one.
        server.tickFor(200);
        assertEquals(1, http.posts().size());
        assertEquals("Carl", field(embed(post(0)), "Player"));
    }

    @Test
    void withEmbedsOffTheTextIsSentAsContent() throws Exception {
        config.put("discord-webhook.enabled", true);
        config.put("discord-webhook.embed.enabled", false);
        config.put("discord-webhook.events.successful-redeem", true);
        start(code("GIFT"));

        redeem(join("Steve"), "GIFT");
        assertTrue(postsReach(1));
        JsonObject post = post(0);
        // With embeds off, the body has only content: a bold title line, then one bold "Name:"
        // line with its value per field.
        assertFalse(post.has("embeds"));
        String content = post.get("content").getAsString();
        assertTrue(content.startsWith("**Promo code redeemed**\n"), content);
        assertTrue(content.contains("**Player:** Steve\n**Code:** GIFT\n"), content);
        assertTrue(content.contains("**Remaining uses:** Unlimited"), content);
    }
}
