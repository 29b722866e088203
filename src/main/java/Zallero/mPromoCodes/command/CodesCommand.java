/*
 * Runs /codes by matching the argument count and a case-insensitive subcommand name: stats,
 * reload, health, menu, or "webhook test". Each branch checks its own conditions, sends a
 * localized reply and returns true. Anything unmatched falls through to a usage text whose variant
 * depends on mpromocodes.admin. Stats has no permission check. Menu needs a player holding
 * mpromocodes.admin, while health and webhook use their own permission nodes. Tab completion
 * offers only the subcommands whose permission the sender holds, filtered by the typed prefix.
 */
package Zallero.mPromoCodes.command;

import Zallero.mPromoCodes.MPromoCodes;
import Zallero.mPromoCodes.config.PromoCodeRegistry;
import Zallero.mPromoCodes.menu.CodesMenu;
import Zallero.mPromoCodes.service.PromoCodeService;
import Zallero.mPromoCodes.util.Msg;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

public final class CodesCommand implements TabExecutor {
    private final MPromoCodes plugin;
    private final PromoCodeService service;

    public CodesCommand(MPromoCodes plugin, PromoCodeService service) {
        this.plugin = plugin;
        this.service = service;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Stats needs no permission, but only players can use it; other senders get a text
        // message.
        if (args.length == 1 && args[0].equalsIgnoreCase("stats")) {
            if (sender instanceof Player player) {
                service.sendPlayerStats(player);
            } else {
                Msg.send(sender, service.text(sender, "commands.only-players-stats"));
            }
            return true;
        }

        if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
            if (!sender.hasPermission("mpromocodes.admin")) {
                Msg.send(sender, service.msg(sender, "no-permission"));
                return true;
            }
            try {
                // The report's counts fill the %loaded% and %rejected% placeholders; with 12
                // loaded and 1 rejected, the message shows 12 and 1.
                PromoCodeRegistry.ReloadReport report = service.reload();
                Msg.send(sender, service.msg(sender, "reloaded")
                        .replace("%loaded%", Integer.toString(report.loadedCodes()))
                        .replace("%rejected%", Integer.toString(report.rejectedCodes())));
            } catch (RuntimeException exception) {
                // Any RuntimeException ends in this generic message, and the cause is not shown to
                // the sender.
                Msg.send(sender, service.msg(sender, "reload-failed"));
            }
            return true;
        }

        if (args.length == 1 && args[0].equalsIgnoreCase("health")) {
            // Checked against mpromocodes.admin.health rather than mpromocodes.admin.
            if (!sender.hasPermission("mpromocodes.admin.health")) {
                Msg.send(sender, service.msg(sender, "no-permission"));
                return true;
            }
            plugin.getHealthMonitoringService().sendReport(sender);
            return true;
        }

        if (args.length == 1 && args[0].equalsIgnoreCase("menu")) {
            // The player check comes first, so the console gets the only-players text even without
            // the permission.
            if (sender instanceof Player player) {
                if (!sender.hasPermission("mpromocodes.admin")) {
                    Msg.send(sender, service.msg(sender, "no-permission"));
                    return true;
                }
                CodesMenu.openMain(player, plugin);
            } else {
                Msg.send(sender, service.text(sender, "commands.only-players-menu"));
            }
            return true;
        }

        // Both words match regardless of case, so "/codes WEBHOOK Test" works.
        if (args.length == 2 && args[0].equalsIgnoreCase("webhook") && args[1].equalsIgnoreCase("test")) {
            if (!sender.hasPermission("mpromocodes.admin.webhook")) {
                Msg.send(sender, service.msg(sender, "no-permission"));
                return true;
            }
            // The checks run in order: permission, then the enabled flag (which defaults to
            // false), then a URL that is neither null nor blank.
            if (!plugin.getConfig().getBoolean("discord-webhook.enabled", false)) {
                Msg.send(sender, service.msg(sender, "webhook-disabled"));
                return true;
            }
            String url = plugin.getConfig().getString("discord-webhook.url", "");
            if (url == null || url.isBlank()) {
                Msg.send(sender, service.msg(sender, "webhook-url-missing"));
                return true;
            }
            plugin.getDiscordWebhookService().sendTest(sender.getName());
            // The confirmation is sent as soon as sendTest returns.
            Msg.send(sender, service.msg(sender, "webhook-test-sent"));
            return true;
        }

        // Any input not matched above lands here, including no arguments, unknown names or extra
        // arguments.
        if (sender.hasPermission("mpromocodes.admin")) {
            Msg.send(sender, service.text(sender, "commands.codes-usage-admin"));
        } else {
            Msg.send(sender, service.text(sender, "commands.codes-usage-player"));
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            // Stats is always offered; the other names are added only when the sender holds the
            // matching permission.
            List<String> options = new ArrayList<>();
            options.add("stats");
            if (sender.hasPermission("mpromocodes.admin")) {
                options.add("menu");
                options.add("reload");
            }
            if (sender.hasPermission("mpromocodes.admin.health")) {
                options.add("health");
            }
            if (sender.hasPermission("mpromocodes.admin.webhook")) {
                options.add("webhook");
            }
            // Lowercasing with Locale.ROOT lets "ST" match "stats", and an empty prefix matches
            // every option.
            String prefix = args[0].toLowerCase(Locale.ROOT);
            return options.stream().filter(option -> option.startsWith(prefix)).toList();
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("webhook")
                && sender.hasPermission("mpromocodes.admin.webhook")) {
            String prefix = args[1].toLowerCase(Locale.ROOT);
            // "t" gives [test], while "x" gives an empty list.
            return "test".startsWith(prefix) ? List.of("test") : List.of();
        }
        // Returns an empty list rather than null, so Bukkit suggests nothing instead of player
        // names.
        return List.of();
    }
}
