// Stand-in server console: runs the stand-in server with one plugin jar and reads console lines on stdin.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import me.lucko.spark.api.Spark;

import org.bukkit.GameMode;
import org.bukkit.Statistic;
import org.bukkit.block.Biome;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Lines: join NAME [op] [LOCALE] | quit NAME | perm NAME PERMISSION true|false | as NAME /COMMAND... |
 * as NAME TEXT (chat) | tab NAME /COMMAND... | tab console COMMAND... | click NAME SLOT |
 * state NAME KEY VALUE... | wait MILLIS | stop | anything else runs as a console command.
 */
public final class ServerConsole {
    private static final String END = "\u0000end";

    private final StandInServer server;

    private ServerConsole(StandInServer server) {
        this.server = server;
    }

    public static void main(String[] args) throws InterruptedException {
        if (args.length != 2 && !(args.length == 3 && args[2].equals("spark"))) {
            System.out.println("usage: java -jar mpromocodes-stubs-server.jar SERVER_FOLDER PLUGIN_JAR [spark]");
            System.exit(2);
        }
        StandInServer server = new StandInServer(new File(args[0]));
        server.setEchoPlayers(true);
        JavaPlugin plugin;
        try {
            plugin = server.loadPlugin(new File(args[1]));
        } catch (RuntimeException failure) {
            server.print("error: could not load " + args[1] + ": " + failure);
            server.shutdown();
            System.exit(1);
            return;
        }
        if (args.length == 3) {
            // spark loads before the plug-in, which soft-depends on it.
            server.getServicesManager().register(Spark.class, new StandInSpark(server), null, ServicePriority.Normal);
        }
        server.enablePlugin(plugin);
        server.tick();

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (IOException ignored) {
                // treated as end of input
            }
            lines.add(END);
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();

        ServerConsole console = new ServerConsole(server);
        while (true) {
            String line = lines.poll(50, TimeUnit.MILLISECONDS);
            server.tick();
            if (line == null) {
                continue;
            }
            if (line.equals(END) || line.trim().equals("stop")) {
                break;
            }
            try {
                console.handle(line.replace("\r", ""));
            } catch (RuntimeException mistake) {
                server.print("error: " + (mistake.getMessage() == null ? mistake.toString() : mistake.getMessage()));
            }
            server.tick();
        }
        server.shutdown();
        System.exit(0);
    }

    private void handle(String line) {
        String trimmed = line.strip();
        if (trimmed.isEmpty() || trimmed.startsWith("#")) {
            return;
        }
        String[] words = trimmed.split("\\s+");
        switch (words[0]) {
            case "join" -> {
                need(words, 2, "join NAME [op] [LOCALE]");
                boolean op = false;
                String locale = null;
                for (int index = 2; index < words.length; index++) {
                    if (words[index].equalsIgnoreCase("op")) {
                        op = true;
                    } else {
                        locale = words[index];
                    }
                }
                server.join(words[1], op, locale);
            }
            case "quit" -> {
                need(words, 2, "quit NAME");
                server.quit(player(words[1]));
            }
            case "perm" -> {
                need(words, 4, "perm NAME PERMISSION true|false");
                player(words[1]).setPermission(words[2], bool(words[3]));
            }
            case "as" -> {
                need(words, 3, "as NAME /COMMAND... | as NAME TEXT");
                StandInPlayer player = player(words[1]);
                String rest = rest(line, 2);
                if (rest.startsWith("/")) {
                    server.command(player, rest.substring(1));
                } else {
                    server.chat(player, rest);
                }
            }
            case "tab" -> {
                need(words, 3, "tab NAME /COMMAND... | tab console COMMAND...");
                CommandSender sender = words[1].equalsIgnoreCase("console") ? server.console() : player(words[1]);
                List<String> completions = server.tabComplete(sender, rest(line, 2));
                String who = sender == server.console() ? "console" : sender.getName();
                server.print("[" + who + "] completions: " + (completions.isEmpty() ? "(none)" : String.join(", ", completions)));
            }
            case "click" -> {
                need(words, 3, "click NAME SLOT");
                server.click(player(words[1]), Integer.parseInt(words[2]));
            }
            case "state" -> {
                need(words, 4, "state NAME KEY VALUE...");
                state(player(words[1]), words);
            }
            case "wait" -> {
                need(words, 2, "wait MILLIS");
                server.tickFor(Long.parseLong(words[1]));
            }
            default -> server.command(server.console(), trimmed);
        }
    }

    private void state(StandInPlayer player, String[] words) {
        String value = words[3];
        switch (words[2].toLowerCase(Locale.ROOT)) {
            case "world" -> player.setWorld(value);
            case "gamemode" -> player.setGameMode(GameMode.valueOf(value.toUpperCase(Locale.ROOT)));
            case "level" -> player.setLevel(Integer.parseInt(value));
            case "xp" -> player.setTotalExperience(Integer.parseInt(value));
            case "health" -> player.setHealth(Double.parseDouble(value));
            case "food" -> player.setFoodLevel(Integer.parseInt(value));
            case "y" -> player.setBlockY(Integer.parseInt(value));
            case "locale" -> player.setLocale(value);
            case "op" -> player.setOp(bool(value));
            case "biome" -> {
                Biome biome = StandInRegistries.biome(value);
                if (biome == null) {
                    throw new IllegalArgumentException("Unknown biome: " + value);
                }
                player.setBiome(biome);
            }
            case "hand" -> player.setItemInMainHand(new ItemStack(StandInServer.material(value),
                    words.length > 4 ? Integer.parseInt(words[4]) : 1));
            case "item" -> {
                need(words, 5, "state NAME item MATERIAL AMOUNT");
                player.getInventory().addItem(new ItemStack(StandInServer.material(value), Integer.parseInt(words[4])));
            }
            case "statistic" -> {
                Statistic statistic = Statistic.valueOf(value.toUpperCase(Locale.ROOT));
                if (statistic.getType() == Statistic.Type.UNTYPED) {
                    need(words, 5, "state NAME statistic STATISTIC VALUE");
                    player.setStatistic(statistic, Integer.parseInt(words[4]));
                } else {
                    need(words, 6, "state NAME statistic STATISTIC MATERIAL|ENTITY VALUE");
                    int amount = Integer.parseInt(words[5]);
                    if (statistic.getType() == Statistic.Type.ENTITY) {
                        player.setStatistic(statistic, EntityType.valueOf(words[4].toUpperCase(Locale.ROOT)), amount);
                    } else {
                        player.setStatistic(statistic, StandInServer.material(words[4]), amount);
                    }
                }
            }
            case "advancement" -> player.grantAdvancement(value);
            default -> throw new IllegalArgumentException("Unknown state key: " + words[2]
                    + " (world, gamemode, level, xp, health, food, y, biome, hand, item, statistic, advancement, locale, op)");
        }
    }

    private StandInPlayer player(String name) {
        StandInPlayer player = server.player(name);
        if (player == null) {
            throw new IllegalArgumentException("No player named " + name + " is online");
        }
        return player;
    }

    private static boolean bool(String value) {
        if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false")) {
            throw new IllegalArgumentException("Expected true or false, got " + value);
        }
        return Boolean.parseBoolean(value);
    }

    private static void need(String[] words, int count, String usage) {
        if (words.length < count) {
            throw new IllegalArgumentException("usage: " + usage);
        }
    }

    /** The line after its first n words, keeping inner and trailing spaces (they matter for chat and tab). */
    private static String rest(String line, int n) {
        String text = line.stripLeading();
        for (int word = 0; word < n; word++) {
            int space = text.indexOf(' ');
            text = space < 0 ? "" : text.substring(space + 1).stripLeading();
        }
        return text;
    }
}
