// Stand-in for the two vanilla commands rewards use: give <player> <material> [amount] and say <message>.
package standin;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.ItemStack;

abstract class VanillaCommands extends Command {
    protected final StandInServer server;

    private VanillaCommands(StandInServer server, String name, String usage) {
        super(name, "", usage, List.of());
        this.server = server;
    }

    static List<VanillaCommands> all(StandInServer server) {
        return List.of(new Give(server), new Say(server));
    }

    /** Ops and the console may run vanilla commands (permission minecraft.command.NAME). */
    @Override
    public final boolean execute(CommandSender sender, String label, String[] args) {
        if (!sender.hasPermission("minecraft.command." + getName())) {
            sender.sendMessage("§cYou do not have permission to use /" + getName() + ".");
            return true;
        }
        run(sender, args);
        return true;
    }

    abstract void run(CommandSender sender, String[] args);

    abstract List<String> complete(CommandSender sender, String[] args);

    static List<String> matching(List<String> options, String prefix) {
        return options.stream().filter(option -> option.startsWith(prefix.toLowerCase(Locale.ROOT))).toList();
    }

    private static final class Give extends VanillaCommands {
        Give(StandInServer server) {
            super(server, "give", "/give <player> <item> [<count>]");
        }

        @Override
        void run(CommandSender sender, String[] args) {
            if (args.length < 2 || args.length > 3) {
                sender.sendMessage("§cUsage: " + getUsage());
                return;
            }
            StandInPlayer target = server.player(args[0]);
            if (target == null) {
                sender.sendMessage("§cNo player was found");
                return;
            }
            Material material = Material.matchMaterial(args[1]);
            if (material == null || material.isAir()) {
                sender.sendMessage("§cUnknown item '" + args[1] + "'");
                return;
            }
            int amount;
            try {
                amount = args.length == 3 ? Integer.parseInt(args[2]) : 1;
            } catch (NumberFormatException notNumber) {
                sender.sendMessage("§cInvalid integer '" + args[2] + "'");
                return;
            }
            if (amount < 1) {
                sender.sendMessage("§cInteger must not be less than 1, found " + amount);
                return;
            }
            Map<Integer, ItemStack> leftovers = target.getInventory().addItem(new ItemStack(material, amount));
            // Leftovers are only counted for the message and nothing is spawned, whereas vanilla
            // /give drops what does not fit as items at the player.
            int dropped = leftovers.values().stream().mapToInt(ItemStack::getAmount).sum();
            sender.sendMessage("Gave " + amount + " [" + material.name().toLowerCase(Locale.ROOT) + "] to " + target.getName()
                    + (dropped > 0 ? " (" + dropped + " did not fit and were dropped)" : ""));
        }

        @Override
        List<String> complete(CommandSender sender, String[] args) {
            if (args.length == 1) {
                return matching(server.getOnlinePlayers().stream().map(StandInPlayer::getName).toList(), args[0]);
            }
            if (args.length == 2) {
                return matching(Arrays.stream(Material.values()).filter(material -> !material.isAir())
                        .map(material -> material.name().toLowerCase(Locale.ROOT)).toList(), args[1]);
            }
            return List.of();
        }
    }

    private static final class Say extends VanillaCommands {
        Say(StandInServer server) {
            super(server, "say", "/say <message>");
        }

        @Override
        void run(CommandSender sender, String[] args) {
            if (args.length == 0) {
                sender.sendMessage("§cUsage: " + getUsage());
                return;
            }
            String who = sender instanceof StandInPlayer player ? player.getName() : "Server";
            Component line = Component.text("[" + who + "] " + String.join(" ", args));
            // The words are joined as plain text, whereas vanilla /say also expands selectors
            // written in the message.
            server.getOnlinePlayers().forEach(player -> player.sendMessage(line));
            server.getConsoleSender().sendMessage(line);
        }

        @Override
        List<String> complete(CommandSender sender, String[] args) {
            return List.of();
        }
    }
}
