// Stand-in for Bukkit's CommandSender: someone who runs commands and receives messages (an Adventure audience).
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {
    String getName();

    boolean isOp();

    boolean hasPermission(String permission);

    /** Legacy text with section-sign colour codes. */
    void sendMessage(String message);
}
