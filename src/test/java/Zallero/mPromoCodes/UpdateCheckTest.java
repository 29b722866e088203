package Zallero.mPromoCodes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;

import net.kyori.adventure.text.event.ClickEvent;

import org.junit.jupiter.api.Test;

import Zallero.mPromoCodes.update.UpdateChecker;
import standin.StandInPlayer;

class UpdateCheckTest extends PluginTestBase {
    /**
     * Only the fixed start of the notice, so notified matches it whatever version follows.
     */
    private static final String NOTICE = "A new MPromoCodes version is available";

    /** Ticks until the check started at enable has had its answer (the plugin keeps the checker private). */
    private void awaitCheck() throws ReflectiveOperationException {
        Field field = MPromoCodes.class.getDeclaredField("updateChecker");
        field.setAccessible(true);
        UpdateChecker checker = (UpdateChecker) field.get(plugin);
        // The test fails here if the latest version is still null when tickUntil stops at its 5000
        // limit.
        assertTrue(server.tickUntil(() -> checker.getLatestVersion() != null, 5000), "update check did not finish");
    }

    private static boolean notified(StandInPlayer player) {
        // Any message the player has received counts, not only the last one.
        return player.messages().stream().anyMatch(message -> message.contains(NOTICE));
    }

    @Test
    void opIsToldOfNewerVersionWithLink() throws Exception {
        http.setLatestVersion("1.1.0");
        start(null);
        awaitCheck();

        StandInPlayer admin = joinOp("Admin");
        assertEquals("A new MPromoCodes version is available: 1.1.0 (click to open)", admin.lastMessage());
        // The same notice as a component; its click event must open the plugin page as a URL.
        ClickEvent click = admin.lastComponent().clickEvent();
        assertNotNull(click);
        assertEquals(ClickEvent.Action.OPEN_URL, click.action());
        assertEquals("https://modrinth.com/plugin/mpromocodes", click.value());
    }

    @Test
    void nobodyIsToldForSameVersionNonOpOrWithNotifySwitchOff() throws Exception {
        start(null);
        awaitCheck();
        assertFalse(notified(joinOp("SameVersionOp")));

        http.setLatestVersion("1.1.0");
        // The restart runs a fresh check that sees 1.1.0, and the joiner is not an op, so only the
        // op rule keeps the notice away.
        restart();
        awaitCheck();
        assertFalse(notified(join("Player")));

        // The switch is set through the plugin's own config and saved so that the restarted plugin
        // reads it.
        plugin.getConfig().set("update-checker.notify-ops-on-join", false);
        plugin.saveConfig();
        restart();
        awaitCheck();
        assertFalse(notified(joinOp("SwitchedOffOp")));
    }

    @Test
    void failedCheckIsLoggedAndNobodyIsTold() throws Exception {
        http.setLatestVersion("1.1.0");
        // Nothing listens on port 1: the connection is refused.
        config.put("update-checker.api-url", "http://127.0.0.1:1");
        start(null);
        // A failed check leaves no latest version for awaitCheck to wait on, so this ticks until
        // the failure line shows in the server output.
        assertTrue(server.tickUntil(() -> server.output().stream()
                .anyMatch(line -> line.contains("Update check failed: java.net.ConnectException")), 5000));
        assertFalse(notified(joinOp("Admin")));
    }
}
