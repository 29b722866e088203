// Stand-in for Bukkit's PluginCommand: a plugin.yml command whose executor and tab completer the plugin sets.
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
    private final Plugin plugin;
    private CommandExecutor executor;
    private TabCompleter tabCompleter;

    public PluginCommand(String name, String description, String usage, List<String> aliases, Plugin plugin) {
        super(name, description, usage, aliases);
        this.plugin = plugin;
    }

    public Plugin getPlugin() {
        return plugin;
    }

    public CommandExecutor getExecutor() {
        return executor;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public TabCompleter getTabCompleter() {
        return tabCompleter;
    }

    public void setTabCompleter(TabCompleter tabCompleter) {
        this.tabCompleter = tabCompleter;
    }

    /** A disabled plugin's command or one without an executor fails; false from the executor shows the usage. */
    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        // Bukkit throws CommandException for a disabled plugin and checks permission first; this
        // stub sends a message, returns false and checks no permission.
        if (!plugin.isEnabled() || executor == null) {
            sender.sendMessage("§cCannot execute command '" + label + "' in plugin " + plugin.getName() + " - plugin is disabled.");
            return false;
        }
        boolean handled = executor.onCommand(sender, this, label, args);
        if (!handled && !getUsage().isEmpty()) {
            for (String line : getUsage().replace("<command>", label).split("\n")) {
                sender.sendMessage(line);
            }
        }
        return handled;
    }

    /** The completer, or else the executor if it completes; null when neither does. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        if (!plugin.isEnabled()) {
            return List.of();
        }
        TabCompleter completer = tabCompleter != null ? tabCompleter
                : executor instanceof TabCompleter executorCompleter ? executorCompleter : null;
        return completer == null ? null : completer.onTabComplete(sender, this, alias, args);
    }
}
