package Zallero.mPromoCodes.command;

import Zallero.mPromoCodes.config.PromoCodeRegistry;
import Zallero.mPromoCodes.service.PromoCodeService;
import Zallero.mPromoCodes.util.Msg;

import java.util.List;
import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;

/**
 * /mpromocodes reload does what /codes reload does, with the same messages; anything else shows
 * the usage text.
 */
public final class MPromoCodesAdminCommand implements TabExecutor {
    private final PromoCodeService service;

    public MPromoCodesAdminCommand(PromoCodeService service) {
        this.service = service;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
            if (!sender.hasPermission("mpromocodes.admin")) {
                Msg.send(sender, service.msg(sender, "no-permission"));
                return true;
            }
            try {
                PromoCodeRegistry.ReloadReport report = service.reload();
                Msg.send(sender, service.msg(sender, "reloaded")
                        .replace("%loaded%", Integer.toString(report.loadedCodes()))
                        .replace("%rejected%", Integer.toString(report.rejectedCodes())));
            } catch (RuntimeException exception) {
                Msg.send(sender, service.msg(sender, "reload-failed"));
            }
            return true;
        }
        Msg.send(sender, service.text(sender, "commands.mpromocodes-usage"));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1 && sender.hasPermission("mpromocodes.admin")
                && "reload".startsWith(args[0].toLowerCase(Locale.ROOT))) {
            return List.of("reload");
        }
        return List.of();
    }
}
