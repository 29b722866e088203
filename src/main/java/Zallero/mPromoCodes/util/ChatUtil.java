package Zallero.mPromoCodes.util;

import net.kyori.adventure.text.event.ClickEvent;

import org.bukkit.entity.Player;

public final class ChatUtil {

    private ChatUtil() {}

    /**
     * Sends the message, with ampersand colour codes read as Msg does, so that clicking it opens
     * the url.
     */
    public static void sendClickableLink(Player player, String message, String url) {
        // The click event covers the whole message; the url is passed to openUrl unchanged.
        player.sendMessage(Msg.component(message).clickEvent(ClickEvent.openUrl(url)));
    }
}
