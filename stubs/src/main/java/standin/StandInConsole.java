// Stand-in for the server console: holds every permission; what it receives prints as "[console] text".
package standin;

import org.bukkit.command.ConsoleCommandSender;

public final class StandInConsole extends StandInSender implements ConsoleCommandSender {
    StandInConsole(StandInServer server) {
        super(server);
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public boolean isOp() {
        return true;
    }

    @Override
    public boolean hasPermission(String permission) {
        // This is true even for default-false permissions, which a server's console is denied.
        return true;
    }

    @Override
    void echo(String line) {
        server.print("[console] " + line);
    }
}
