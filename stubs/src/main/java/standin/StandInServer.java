// Stand-in for a Paper server: plugins, players, commands, events and ticks, driven by tests and ServerConsole.
package standin;

import io.papermc.paper.event.player.AsyncChatEvent;
import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.advancement.Advancement;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer implements Server {
    private static final long TICK_MILLIS = 50;

    private final File pluginsFolder;
    /**
     * The thread that builds the server becomes its primary thread, so joins, commands and ticks
     * must come from that thread, usually the test's own.
     */
    private final Thread mainThread = Thread.currentThread();
    private final PrintStream out = System.out;
    private final List<String> output = new CopyOnWriteArrayList<>();
    private final StandInConsole console = new StandInConsole(this);
    private final StandInScheduler scheduler = new StandInScheduler();
    private final StandInPluginManager pluginManager = new StandInPluginManager(this);
    private final StandInServices services = new StandInServices();
    private final StandInPermissions permissions = new StandInPermissions();
    private final Map<String, Command> commands = new ConcurrentHashMap<>();
    private final Map<String, StandInWorld> worlds = new ConcurrentHashMap<>();
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final Map<JavaPlugin, PluginSetup> plugins = new LinkedHashMap<>();
    private final List<URLClassLoader> loaders = new ArrayList<>();
    private final Deque<Long> tickStarts = new ArrayDeque<>();
    private final Deque<Long> tickNanos = new ArrayDeque<>();
    private volatile boolean echoPlayers;
    private int joins;
    private boolean stopped;

    /** A server whose plugins keep their data in folder/plugins/NAME; it prints its output on stdout. */
    public StandInServer(File folder) {
        this.pluginsFolder = new File(folder, "plugins");
        try {
            Files.createDirectories(pluginsFolder.toPath());
            // bStats keeps its switch here; the stand-in turns it off so nothing is sent anywhere.
            File bStats = new File(pluginsFolder, "bStats/config.yml");
            if (!bStats.exists()) {
                Files.createDirectories(bStats.getParentFile().toPath());
                Files.writeString(bStats.toPath(), "enabled: false\nserverUuid: " + UUID.randomUUID()
                        + "\nlogFailedRequests: false\nlogSentData: false\nlogResponseStatusText: false\n");
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        world("world");
        VanillaCommands.all(this).forEach(command -> commands.put(command.getName(), command));
        Bukkit.setServer(this);
    }

    // ---------------------------------------------------------------- harness: plugins

    /** Loads a plugin jar (its own class loader, parent = the server's) and creates its main class. */
    public JavaPlugin loadPlugin(File jar) {
        try {
            URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader()) {
                @Override
                public URL getResource(String name) {
                    URL own = findResource(name);
                    return own != null ? own : super.getResource(name);
                }
            };
            loaders.add(loader);
            URL descriptor = loader.findResource("plugin.yml");
            if (descriptor == null) {
                throw new IllegalArgumentException(jar + " has no plugin.yml");
            }
            return load(descriptor, loader);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /** Loads the plugin whose plugin.yml is on the current classpath (for tests). */
    public JavaPlugin loadPluginFromClasspath() {
        ClassLoader loader = Objects.requireNonNullElse(Thread.currentThread().getContextClassLoader(), getClass().getClassLoader());
        URL descriptor = loader.getResource("plugin.yml");
        if (descriptor == null) {
            throw new IllegalArgumentException("No plugin.yml on the classpath");
        }
        return load(descriptor, loader);
    }

    private JavaPlugin load(URL descriptor, ClassLoader loader) {
        Map<?, ?> yaml;
        try (InputStream in = descriptor.openStream()) {
            yaml = new Yaml().load(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        PluginDescriptionFile description = new PluginDescriptionFile(yaml);
        if (plugin(description.getName()) != null) {
            throw new IllegalStateException("A plugin named " + description.getName() + " is already loaded");
        }
        print("[INFO] [" + description.getName() + "] Loading " + description.getFullName());
        PluginSetup setup = new PluginSetup(this, description, new File(pluginsFolder, description.getName()), loader);
        JavaPlugin plugin;
        try {
            Class<?> main = Class.forName(description.getMain(), true, loader);
            plugin = setup.instantiate(main.asSubclass(JavaPlugin.class));
        } catch (ReflectiveOperationException | ClassCastException exception) {
            throw new IllegalStateException("Cannot create " + description.getMain(), exception);
        }
        synchronized (plugins) {
            plugins.put(plugin, setup);
        }
        // Permissions are declared here when the plugin loads, before onEnable; Bukkit registers
        // them when the plugin is enabled.
        permissions.declare(yaml.get("permissions"));
        description.getCommands().forEach((name, settings) -> {
            List<String> aliases = new ArrayList<>();
            if (settings.get("aliases") instanceof List<?> list) {
                list.forEach(alias -> aliases.add(String.valueOf(alias)));
            } else if (settings.get("aliases") != null) {
                aliases.add(String.valueOf(settings.get("aliases")));
            }
            PluginCommand command = new PluginCommand(name, (String) settings.get("description"),
                    (String) settings.get("usage"), aliases, plugin);
            String label = name.toLowerCase(Locale.ROOT);
            commands.put(label, command);
            commands.put(description.getName().toLowerCase(Locale.ROOT) + ":" + label, command);
            aliases.forEach(alias -> commands.putIfAbsent(alias.toLowerCase(Locale.ROOT), command));
        });
        return plugin;
    }

    /** Calls onEnable; a throwing onEnable is logged and the plugin disabled. */
    public void enablePlugin(Plugin plugin) {
        PluginSetup setup = setup(plugin);
        if (setup.isEnabled()) {
            return;
        }
        print("[INFO] [" + plugin.getName() + "] Enabling " + plugin.getDescription().getFullName());
        setup.setEnabled(true);
        try {
            plugin.onEnable();
        } catch (Throwable error) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getDescription().getFullName()
                    + " (Is it up to date?)", error);
            disablePlugin(plugin);
        }
    }

    /** Marks the plugin disabled, calls onDisable once, and drops its listeners, tasks, services and command executors. */
    public void disablePlugin(Plugin plugin) {
        PluginSetup setup = setup(plugin);
        if (!setup.isEnabled()) {
            return;
        }
        print("[INFO] [" + plugin.getName() + "] Disabling " + plugin.getDescription().getFullName());
        setup.setEnabled(false);
        try {
            plugin.onDisable();
        } catch (Throwable error) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getDescription().getFullName(), error);
        }
        pluginManager.unregister(plugin);
        scheduler.cancelTasks(plugin);
        services.unregisterAll(plugin);
        commands.values().stream().filter(command -> command instanceof PluginCommand owned && owned.getPlugin() == plugin)
                .map(PluginCommand.class::cast)
                .forEach(command -> {
                    command.setExecutor(null);
                    command.setTabCompleter(null);
                });
    }

    private PluginSetup setup(Plugin plugin) {
        synchronized (plugins) {
            PluginSetup setup = plugins.get(plugin);
            if (setup == null) {
                throw new IllegalArgumentException(plugin + " was not loaded by this server");
            }
            return setup;
        }
    }

    /** A loaded plugin by name (any case), or null. */
    public JavaPlugin plugin(String name) {
        synchronized (plugins) {
            return plugins.keySet().stream().filter(plugin -> plugin.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
        }
    }

    /** The loaded plugin of that main class (JavaPlugin.getPlugin). */
    public <T extends JavaPlugin> T plugin(Class<T> main) {
        synchronized (plugins) {
            return plugins.keySet().stream().filter(main::isInstance).map(main::cast).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException(main.getName() + " is not loaded"));
        }
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT)) instanceof PluginCommand command ? command : null;
    }

    StandInPermissions permissions() {
        return permissions;
    }

    // ---------------------------------------------------------------- harness: players and input

    public StandInPlayer join(String name) {
        return join(name, false, "en_US");
    }

    /** A player joins (PlayerJoinEvent fires); locale like "sk_SK", null for en_US. */
    public StandInPlayer join(String name, boolean op, String locale) {
        requireMainThread("join");
        StandInPlayer player;
        synchronized (players) {
            if (players.containsKey(name.toLowerCase(Locale.ROOT))) {
                throw new IllegalArgumentException(name + " is already online");
            }
            player = new StandInPlayer(this, name, op, locale, 16 * joins++);
            players.put(name.toLowerCase(Locale.ROOT), player);
        }
        print("[INFO] " + name + " joined the game");
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    /** The player leaves (an open inventory closes, PlayerQuitEvent fires). */
    public void quit(StandInPlayer player) {
        requireMainThread("quit");
        if (player.hasInventoryOpen()) {
            player.closeInventory();
        }
        pluginManager.callEvent(new PlayerQuitEvent(player));
        synchronized (players) {
            players.remove(player.getName().toLowerCase(Locale.ROOT));
        }
        player.setOnline(false);
        print("[INFO] " + player.getName() + " left the game");
    }

    /** An online player by name (any case), or null. */
    public StandInPlayer player(String name) {
        synchronized (players) {
            return players.get(name.toLowerCase(Locale.ROOT));
        }
    }

    /** Runs a command line as the sender (a leading slash is allowed); false when there is no such command. */
    public boolean command(CommandSender sender, String line) {
        String command = line.startsWith("/") ? line.substring(1) : line;
        if (sender instanceof StandInPlayer player) {
            print("[INFO] " + player.getName() + " issued server command: /" + command);
        }
        return dispatchCommand(sender, command);
    }

    /** Completions for a partial command line; "codes " asks for the first argument. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String text = line.startsWith("/") ? line.substring(1) : line;
        int space = text.indexOf(' ');
        if (space < 0) {
            return commands.keySet().stream().filter(label -> !label.contains(":") && label.startsWith(text.toLowerCase(Locale.ROOT)))
                    .sorted().toList();
        }
        String label = text.substring(0, space);
        String[] args = text.substring(space + 1).split(" ", -1);
        Command command = commands.get(label.toLowerCase(Locale.ROOT));
        List<String> result;
        if (command instanceof PluginCommand pluginCommand) {
            result = pluginCommand.tabComplete(sender, label, args);
        } else if (command instanceof VanillaCommands vanilla) {
            result = vanilla.complete(sender, args);
        } else {
            return List.of();
        }
        if (result == null) {
            result = VanillaCommands.matching(getOnlinePlayers().stream().map(StandInPlayer::getName).toList(), args[args.length - 1]);
        }
        return List.copyOf(result);
    }

    /**
     * The player chats: AsyncChatEvent fires on a worker thread as on Paper, this waits for the listeners,
     * shows an uncancelled message to everyone as "<NAME> text", then ticks.
     */
    public AsyncChatEvent chat(StandInPlayer player, String text) {
        requireMainThread("chat");
        AsyncChatEvent event = new AsyncChatEvent(true, player, Component.text(text));
        Future<?> listeners = scheduler.workers().submit(() -> pluginManager.callEvent(event));
        try {
            listeners.get(30, TimeUnit.SECONDS);
        } catch (Exception exception) {
            throw new IllegalStateException("Chat listeners did not finish", exception);
        }
        if (!event.isCancelled()) {
            // The event's renderer and viewers are ignored here: every online player gets the same
            // plain line, whereas Paper renders the message for each viewer through the event.
            String shown = "<" + player.getName() + "> " + StandInSender.plain(event.message());
            print("[INFO] " + shown);
            getOnlinePlayers().forEach(online -> online.sendMessage(Component.text(shown)));
        }
        tick();
        return event;
    }

    /** The player clicks a raw slot of the open view (top inventory first, then their own); then ticks. */
    public InventoryClickEvent click(StandInPlayer player, int rawSlot) {
        requireMainThread("click");
        InventoryView view = player.getOpenInventory();
        Inventory top = view.getTopInventory();
        ItemStack current = null;
        if (rawSlot >= 0 && rawSlot < top.getSize()) {
            current = top.getItem(rawSlot);
        } else if (rawSlot >= top.getSize() && rawSlot < top.getSize() + 36) {
            int index = rawSlot - top.getSize();
            current = player.getInventory().getItem(index < 27 ? index + 9 : index - 27);
        }
        InventoryClickEvent event = new InventoryClickEvent(view, rawSlot, current);
        pluginManager.callEvent(event);
        tick();
        return event;
    }

    // ---------------------------------------------------------------- harness: time

    /** Runs the main-thread tasks queued so far (tasks they queue run on the next tick). */
    public void tick() {
        requireMainThread("tick");
        long start = System.nanoTime();
        scheduler.runQueued();
        long took = System.nanoTime() - start;
        synchronized (tickStarts) {
            tickStarts.addLast(start);
            tickNanos.addLast(took);
            while (!tickStarts.isEmpty() && start - tickStarts.peekFirst() > TimeUnit.MINUTES.toNanos(15)) {
                tickStarts.removeFirst();
            }
            while (tickNanos.size() > 100) {
                tickNanos.removeFirst();
            }
        }
    }

    /** Keeps ticking every ~50 ms for that long, so async work and the tasks it queues land. */
    public void tickFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            tick();
            sleep(Math.min(TICK_MILLIS, Math.max(0, end - System.currentTimeMillis())));
        } while (System.currentTimeMillis() < end);
        tick();
    }

    /** Ticks until the condition holds (true) or the time is up (false). */
    public boolean tickUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            tick();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            sleep(10);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted", interrupted);
        }
    }

    void requireMainThread(String what) {
        if (!isPrimaryThread()) {
            throw new IllegalStateException("Asynchronous " + what + "! (only the server's main thread may do this)");
        }
    }

    // ---------------------------------------------------------------- harness: output

    /** The console sender; what it receives is kept and printed as "[console] text". */
    public StandInConsole console() {
        return console;
    }

    /** Every line printed so far (log lines, console messages, and player lines when echoing). */
    public List<String> output() {
        return new ArrayList<>(output);
    }

    /** Whether players' messages, titles and opened inventories are printed too (ServerConsole turns this on). */
    public void setEchoPlayers(boolean echo) {
        this.echoPlayers = echo;
    }

    boolean isEchoingPlayers() {
        return echoPlayers;
    }

    void print(String line) {
        synchronized (out) {
            output.add(line);
            out.println(line);
        }
    }

    void inventoryOpened(StandInPlayer player, InventoryView view) {
        if (!echoPlayers) {
            return;
        }
        StringBuilder text = new StringBuilder("[" + player.getName() + "] opened: " + StandInSender.plain(view.title()));
        Inventory top = view.getTopInventory();
        for (int slot = 0; slot < top.getSize(); slot++) {
            ItemStack item = top.getItem(slot);
            if (item == null || item.getType().name().endsWith("_STAINED_GLASS_PANE")) {
                continue;
            }
            text.append(System.lineSeparator()).append("  slot ").append(slot).append(": ").append(item.getType());
            if (item.getAmount() != 1) {
                text.append(" x").append(item.getAmount());
            }
            if (item.hasItemMeta()) {
                var meta = item.getItemMeta();
                if (meta.hasDisplayName()) {
                    text.append(" \"").append(StandInSender.plain(meta.displayName())).append('"');
                }
                if (meta.lore() != null) {
                    meta.lore().forEach(line -> text.append(" | ").append(StandInSender.plain(line)));
                }
            }
        }
        print(text.toString());
    }

    void inventoryClosed(StandInPlayer player, InventoryView view) {
        if (echoPlayers) {
            print("[" + player.getName() + "] closed: " + StandInSender.plain(view.title()));
        }
    }

    // ---------------------------------------------------------------- harness: world

    /** A world by name, created on first use. */
    public StandInWorld world(String name) {
        return worlds.computeIfAbsent(name, StandInWorld::new);
    }

    /** Stops the server: disables plugins (newest first), stops worker threads, closes plugin jars. */
    public void shutdown() {
        if (stopped) {
            return;
        }
        stopped = true;
        print("[INFO] Stopping server");
        List<JavaPlugin> loaded;
        synchronized (plugins) {
            loaded = new ArrayList<>(plugins.keySet());
        }
        for (int index = loaded.size() - 1; index >= 0; index--) {
            disablePlugin(loaded.get(index));
        }
        scheduler.shutdown();
        for (URLClassLoader loader : loaders) {
            try {
                loader.close();
            } catch (IOException ignored) {
                // the jar stays open until exit
            }
        }
    }

    // ---------------------------------------------------------------- org.bukkit.Server

    @Override
    public String getName() {
        return "StandIn";
    }

    @Override
    public String getVersion() {
        return "1.0.0-standin (MC: 1.21.4)";
    }

    @Override
    public boolean getOnlineMode() {
        // This is fixed to offline mode, matching the name-based UUIDs of StandInPlayer; a real
        // server takes it from its configuration.
        return false;
    }

    @Override
    public Collection<StandInPlayer> getOnlinePlayers() {
        synchronized (players) {
            // The result is a snapshot, so later joins and quits do not show in it; Bukkit returns
            // a live unmodifiable view.
            return List.copyOf(players.values());
        }
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public ServicesManager getServicesManager() {
        return services;
    }

    @Override
    public StandInConsole getConsoleSender() {
        return console;
    }

    /** Unknown commands tell the sender so and return false; a found command returns true whatever it does. */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        requireMainThread("command dispatch");
        String[] parts = commandLine.trim().split(" ");
        Command command = parts[0].isEmpty() ? null : commands.get(parts[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        String[] args = java.util.Arrays.copyOfRange(parts, 1, parts.length);
        try {
            command.execute(sender, parts[0], args);
        } catch (Throwable error) {
            String owner = command instanceof PluginCommand owned ? " in plugin " + owned.getPlugin().getDescription().getFullName() : "";
            print("[SEVERE] Unhandled exception executing command '" + commandLine + "'" + owner + System.lineSeparator() + trace(error));
            sender.sendMessage("§cAn internal error occurred while attempting to perform this command");
            return false;
        }
        return true;
    }

    private static String trace(Throwable error) {
        java.io.StringWriter text = new java.io.StringWriter();
        error.printStackTrace(new java.io.PrintWriter(text));
        return text.toString().stripTrailing();
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Chests must have a size that is a multiple of 9, between 9 and 54 slots (got " + size + ")");
        }
        return new StandInInventory(owner, size, title);
    }

    @Override
    public Advancement getAdvancement(NamespacedKey key) {
        return StandInRegistries.advancement(key);
    }

    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    @Override
    public double[] getTPS() {
        long now = System.nanoTime();
        synchronized (tickStarts) {
            return new double[] {tps(now, 1), tps(now, 5), tps(now, 15)};
        }
    }

    private double tps(long now, int minutes) {
        if (tickStarts.isEmpty()) {
            return 20.0;
        }
        long window = TimeUnit.MINUTES.toNanos(minutes);
        long count = tickStarts.stream().filter(start -> now - start <= window).count();
        double seconds = Math.min(window, now - tickStarts.peekFirst()) / 1e9;
        // Only ticks the harness ran are counted, so a test that never ticks reads 20, and one
        // that ticked 3 times, the first 60 seconds ago, reads 3 / 60 = 0.05 for the 1-minute
        // figure.
        return seconds <= 0 ? 20.0 : Math.min(20.0, count / seconds);
    }

    @Override
    public double getAverageTickTime() {
        synchronized (tickStarts) {
            // A tick here times only its queued tasks, so with none queued the average is close to
            // 0 ms.
            return tickNanos.stream().mapToLong(Long::longValue).average().orElse(0) / 1e6;
        }
    }

    /** The 95th percentile of the recent tick times, in milliseconds (for the spark stand-in). */
    double tickMillisPercentile95() {
        synchronized (tickStarts) {
            long[] sorted = tickNanos.stream().mapToLong(Long::longValue).sorted().toArray();
            return sorted.length == 0 ? 0 : sorted[(int) Math.ceil(sorted.length * 0.95) - 1] / 1e6;
        }
    }

    @Override
    public GlobalRegionScheduler getGlobalRegionScheduler() {
        // This throws here, like getAsyncScheduler below, whereas Paper offers the region and
        // async schedulers outside Folia too.
        throw new UnsupportedOperationException("The stand-in server runs in Paper mode; Folia schedulers are not available");
    }

    @Override
    public AsyncScheduler getAsyncScheduler() {
        throw new UnsupportedOperationException("The stand-in server runs in Paper mode; Folia schedulers are not available");
    }

    /** The material a name stands for ("diamond", "minecraft:diamond"), for harness input. */
    static Material material(String name) {
        Material material = Material.matchMaterial(name);
        if (material == null) {
            throw new IllegalArgumentException("Unknown material: " + name);
        }
        return material;
    }
}
