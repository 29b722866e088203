/*
 * Turns text with & colour codes into Adventure components and sends them to a command sender;
 * null text becomes an empty component.
 */
package Zallero.mPromoCodes.util;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.command.CommandSender;

public final class Msg {
    private static final LegacyComponentSerializer AMPERSAND = LegacyComponentSerializer.legacyAmpersand();

    private Msg() {}

    public static Component component(String message) {
        return AMPERSAND.deserialize(message == null ? "" : message);
    }

    public static void send(CommandSender sender, String message) {
        sender.sendMessage(component(message));
    }
}
