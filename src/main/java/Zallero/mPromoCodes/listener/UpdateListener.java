/*
 * Sends each joining operator a clickable chat notice when the update checker reports a newer
 * version. The notice uses the operator's localized "update.available" text with the latest
 * version filled in. Players who are not operators get nothing.
 */
package Zallero.mPromoCodes.listener;

import Zallero.mPromoCodes.MPromoCodes;
import Zallero.mPromoCodes.update.UpdateChecker;
import Zallero.mPromoCodes.util.ChatUtil;

import java.util.Map;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Sends an update notification in chat to operators on join.
 */
public class UpdateListener implements Listener {

    private static final String PROJECT_URL = "https://modrinth.com/plugin/mpromocodes";

    private final MPromoCodes plugin;
    private final UpdateChecker checker;

    public UpdateListener(MPromoCodes plugin, UpdateChecker checker) {
        this.plugin = plugin;
        this.checker = checker;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        if (!e.getPlayer().isOp()) {
            return;
        }
        // Map.of rejects null values, so the null check on the latest version keeps building the
        // placeholder map from throwing.
        if (checker.isUpdateAvailable() && checker.getLatestVersion() != null) {
            ChatUtil.sendClickableLink(e.getPlayer(),
                    plugin.getLocalization().text(e.getPlayer(), "update.available", Map.of("version", checker.getLatestVersion())),
                    PROJECT_URL);
        }
    }
}
