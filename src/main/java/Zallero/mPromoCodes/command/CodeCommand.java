/*
 * Handles /code by sending one argument from a player to the redeem service and answering every
 * other case with a localized message.
 */
package Zallero.mPromoCodes.command;

import Zallero.mPromoCodes.service.PromoCodeService;
import Zallero.mPromoCodes.util.Msg;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class CodeCommand implements CommandExecutor {
    private final PromoCodeService service;

    public CodeCommand(PromoCodeService service) {
        this.service = service;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The console and command blocks get a plain text message here rather than a redeem
        // attempt.
        if (!(sender instanceof Player player)) {
            Msg.send(sender, service.text(sender, "commands.only-players-code"));
            return true;
        }
        // Exactly one argument is required; for example, "/code A B" shows the usage message.
        if (args.length != 1) {
            Msg.send(player, service.msg(player, "usage"));
            return true;
        }
        // Always returns true, so Bukkit never prints the plugin.yml usage string.
        service.redeem(player, args[0]);
        return true;
    }
}
