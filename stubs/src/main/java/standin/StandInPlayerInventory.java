// Stand-in for a player's inventory: slots 0-35 storage (0-8 hotbar, main hand in slot 0), 36-40 armour and off hand.
package standin;

import java.util.Arrays;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public final class StandInPlayerInventory extends StandInInventory implements PlayerInventory {
    private static final int STORAGE = 36;
    private final HumanEntity owner;

    StandInPlayerInventory(HumanEntity owner) {
        super(owner, 41, net.kyori.adventure.text.Component.text("Inventory"));
        this.owner = owner;
    }

    @Override
    int addableSlots() {
        return STORAGE;
    }

    @Override
    public ItemStack[] getStorageContents() {
        return Arrays.copyOf(getContents(), STORAGE);
    }

    @Override
    public ItemStack getItemInMainHand() {
        // The main hand is always slot 0 here; Bukkit reads the hotbar slot currently held.
        ItemStack item = getItem(0);
        return item == null ? new ItemStack(Material.AIR, 0) : item;
    }

    @Override
    public void setItemInMainHand(ItemStack item) {
        setItem(0, item);
    }

    @Override
    public HumanEntity getHolder() {
        return owner;
    }
}
