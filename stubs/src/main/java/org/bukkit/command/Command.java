// Stand-in for Bukkit's Command: a named command with aliases, usage and description.
package org.bukkit.command;

import java.util.List;

public abstract class Command {
    private final String name;
    private final String description;
    private final String usage;
    private final List<String> aliases;

    protected Command(String name, String description, String usage, List<String> aliases) {
        this.name = name;
        this.description = description == null ? "" : description;
        this.usage = usage == null ? "/" + name : usage;
        // List.copyOf rejects null and returns an unmodifiable list; Bukkit's Command keeps the
        // given list.
        this.aliases = List.copyOf(aliases);
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getUsage() {
        return usage;
    }

    public List<String> getAliases() {
        return aliases;
    }

    public abstract boolean execute(CommandSender sender, String label, String[] args);
}
