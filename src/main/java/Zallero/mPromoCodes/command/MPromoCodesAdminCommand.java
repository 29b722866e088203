/*
 * Handles /mpromocodes: a lone "reload" argument, in any letter case, is handed with its label and
 * arguments to a private CodesCommand built over the same service, and every other input gets the
 * usage text. Tab completion offers "reload" only to senders holding mpromocodes.admin.
 */
package Zallero.mPromoCodes.command;

import Zallero.mPromoCodes.MPromoCodes;
import Zallero.mPromoCodes.service.PromoCodeService;
import Zallero.mPromoCodes.util.Msg;

import java.util.List;
import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * /mpromocodes reload is handed to /codes reload, so both give the same messages; anything else
 * shows the usage text.
 */
public final class MPromoCodesAdminCommand implements TabExecutor {
    private final PromoCodeService service;
    private final CodesCommand codesCommand;

    public MPromoCodesAdminCommand(PromoCodeService service) {
        this.service = service;
        // The plugin instance comes from the server's registry, not from a constructor argument,
        // and this CodesCommand shares the caller's PromoCodeService.
        this.codesCommand = new CodesCommand(JavaPlugin.getPlugin(MPromoCodes.class), service);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
            return codesCommand.onCommand(sender, command, label, args);
        }
        Msg.send(sender, service.text(sender, "commands.mpromocodes-usage"));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // The typed prefix is lower-cased, so "R" and "re" both match, and an empty first argument
        // matches too, so a bare "/mpromocodes " lists reload.
        if (args.length == 1 && sender.hasPermission("mpromocodes.admin")
                && "reload".startsWith(args[0].toLowerCase(Locale.ROOT))) {
            return List.of("reload");
        }
        return List.of();
    }
}
