// Stand-in for an online player: readable state, setters, and every message and title received (plain text).
package standin;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.advancement.Advancement;
import org.bukkit.advancement.AdvancementProgress;
import org.bukkit.block.Biome;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public final class StandInPlayer extends StandInSender implements Player {
    private final String name;
    private final UUID uuid;
    private final int column;
    private final StandInPlayerInventory inventory = new StandInPlayerInventory(this);
    private final StandInInventory crafting = new StandInInventory(this, 5, Component.text("Crafting"));
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    private final Map<String, Integer> statistics = new ConcurrentHashMap<>();
    private final Set<NamespacedKey> advancements = ConcurrentHashMap.newKeySet();
    private final List<String> titles = new CopyOnWriteArrayList<>();
    private volatile boolean op;
    private volatile boolean online = true;
    private volatile Locale locale;
    private volatile StandInWorld world;
    private volatile GameMode gameMode = GameMode.SURVIVAL;
    private volatile int level;
    private volatile int totalExperience;
    private volatile double health = 20.0;
    private volatile int foodLevel = 20;
    private volatile int blockY = 64;
    private volatile InventoryView openView;

    StandInPlayer(StandInServer server, String name, boolean op, String locale, int column) {
        super(server);
        this.name = name;
        // The offline-mode UUID: the same name always gets the same id.
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.op = op;
        this.column = column;
        this.world = server.world("world");
        setLocale(locale);
    }

    /** "sk_SK", "sk-SK" or "sk"; null or blank means en_US. */
    static Locale parseLocale(String value) {
        if (value == null || value.isBlank()) {
            return Locale.US;
        }
        String[] parts = value.trim().split("[_-]", 3);
        return parts.length == 1 ? Locale.of(parts[0].toLowerCase(Locale.ROOT))
                : Locale.of(parts[0].toLowerCase(Locale.ROOT), parts[1].toUpperCase(Locale.ROOT));
    }

    // ---- identity, permissions, messages

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public boolean isOp() {
        return op;
    }

    public void setOp(boolean value) {
        this.op = value;
    }

    /** Explicit grants first (with their plugin.yml children), then plugin.yml defaults; unknown permissions: ops only. */
    @Override
    public boolean hasPermission(String permission) {
        return server.permissions().has(permission, op, permissions);
    }

    public void setPermission(String permission, boolean value) {
        permissions.put(permission.toLowerCase(Locale.ROOT), value);
    }

    public void unsetPermission(String permission) {
        permissions.remove(permission.toLowerCase(Locale.ROOT));
    }

    public boolean isOnline() {
        return online;
    }

    void setOnline(boolean value) {
        this.online = value;
    }

    @Override
    public Locale locale() {
        return locale;
    }

    public void setLocale(String value) {
        this.locale = parseLocale(value);
    }

    @Override
    void echo(String line) {
        if (server.isEchoingPlayers()) {
            server.print("[" + name + "] " + line);
        }
    }

    @Override
    public void showTitle(Title title) {
        String text = plain(title.title()) + " / " + plain(title.subtitle());
        titles.add(text);
        if (server.isEchoingPlayers()) {
            server.print("[" + name + "] title: " + text);
        }
    }

    /** Every title shown so far, as "MAIN / SUB" in plain text. */
    public List<String> titles() {
        return new ArrayList<>(titles);
    }

    @Override
    public boolean performCommand(String command) {
        return server.dispatchCommand(this, command.startsWith("/") ? command.substring(1) : command);
    }

    @Override
    public EntityScheduler getScheduler() {
        // This always throws here, whereas Paper gives every entity an EntityScheduler even
        // outside Folia.
        throw new UnsupportedOperationException("The stand-in server runs in Paper mode; Folia schedulers are not available");
    }

    // ---- world and body

    @Override
    public World getWorld() {
        return world;
    }

    public void setWorld(String worldName) {
        this.world = server.world(worldName);
    }

    @Override
    public Location getLocation() {
        // The position is fixed by the join column, with yaw and pitch at 0, so the third player
        // to join (column 32) always stands at 32.5, blockY, 0.5.
        return new Location(world, column + 0.5, blockY, 0.5);
    }

    public void setBlockY(int y) {
        this.blockY = y;
    }

    /** Sets the biome of the column the player stands in. */
    public void setBiome(Biome biome) {
        world.setBiome(column, 0, biome);
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode mode) {
        this.gameMode = mode;
    }

    @Override
    public int getLevel() {
        return level;
    }

    public void setLevel(int value) {
        this.level = value;
    }

    @Override
    public int getTotalExperience() {
        return totalExperience;
    }

    public void setTotalExperience(int value) {
        this.totalExperience = value;
    }

    @Override
    public double getHealth() {
        return health;
    }

    public void setHealth(double value) {
        // There is no range check here; Bukkit throws IllegalArgumentException for health below 0
        // or above the maximum health.
        this.health = value;
    }

    @Override
    public int getFoodLevel() {
        return foodLevel;
    }

    public void setFoodLevel(int value) {
        this.foodLevel = value;
    }

    // ---- statistics and advancements

    @Override
    public int getStatistic(Statistic statistic) {
        if (statistic.getType() != Statistic.Type.UNTYPED) {
            throw new IllegalArgumentException("Must supply additional parameter for this statistic");
        }
        return statistics.getOrDefault(statistic.name(), 0);
    }

    @Override
    public int getStatistic(Statistic statistic, Material material) {
        if (statistic.getType() != Statistic.Type.BLOCK && statistic.getType() != Statistic.Type.ITEM) {
            throw new IllegalArgumentException("This statistic does not take a Material parameter");
        }
        return statistics.getOrDefault(statistic.name() + ":" + material.name(), 0);
    }

    @Override
    public int getStatistic(Statistic statistic, EntityType entityType) {
        if (statistic.getType() != Statistic.Type.ENTITY) {
            throw new IllegalArgumentException("This statistic does not take an EntityType parameter");
        }
        return statistics.getOrDefault(statistic.name() + ":" + entityType.name(), 0);
    }

    public void setStatistic(Statistic statistic, int value) {
        getStatistic(statistic);
        statistics.put(statistic.name(), value);
    }

    public void setStatistic(Statistic statistic, Material material, int value) {
        getStatistic(statistic, material);
        statistics.put(statistic.name() + ":" + material.name(), value);
    }

    public void setStatistic(Statistic statistic, EntityType entityType, int value) {
        getStatistic(statistic, entityType);
        statistics.put(statistic.name() + ":" + entityType.name(), value);
    }

    /** "story/mine_stone" or "minecraft:story/mine_stone". */
    public void grantAdvancement(String key) {
        NamespacedKey parsed = NamespacedKey.fromString(key.toLowerCase(Locale.ROOT));
        if (parsed == null || StandInRegistries.advancement(parsed) == null) {
            throw new IllegalArgumentException("No such advancement: " + key);
        }
        advancements.add(parsed);
    }

    @Override
    public AdvancementProgress getAdvancementProgress(Advancement advancement) {
        return new AdvancementProgress() {
            @Override
            public Advancement getAdvancement() {
                return advancement;
            }

            @Override
            public boolean isDone() {
                return advancements.contains(advancement.getKey());
            }
        };
    }

    // ---- inventories

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    public void setItemInMainHand(ItemStack item) {
        inventory.setItemInMainHand(item);
    }

    @Override
    public InventoryView openInventory(Inventory top) {
        server.requireMainThread("inventory open");
        Component title = top instanceof StandInInventory own ? own.title() : Component.empty();
        // No InventoryOpenEvent fires, and a view that is already open is replaced without being
        // closed; Bukkit fires the open event, which listeners may cancel, and closes the previous
        // view first.
        StandInView view = new StandInView(top, inventory, this, title);
        openView = view;
        server.inventoryOpened(this, view);
        return view;
    }

    @Override
    public void closeInventory() {
        server.requireMainThread("inventory close");
        InventoryView closed = openView;
        // No InventoryCloseEvent fires here, unlike Bukkit; only the echo line is printed.
        openView = null;
        if (closed != null) {
            server.inventoryClosed(this, closed);
        }
    }

    @Override
    public InventoryView getOpenInventory() {
        InventoryView view = openView;
        return view != null ? view : new StandInView(crafting, inventory, this, crafting.title());
    }

    /** True while an inventory other than the player's own is open. */
    public boolean hasInventoryOpen() {
        return openView != null;
    }

    @Override
    public String toString() {
        return "StandInPlayer{" + name + "}";
    }
}
