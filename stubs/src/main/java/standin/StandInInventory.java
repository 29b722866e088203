// Stand-in for a server inventory: slots, holder and the title shown when it is opened.
package standin;

import java.util.HashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public class StandInInventory implements Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] slots;
    private final Component title;

    public StandInInventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.slots = new ItemStack[size];
        this.title = title == null ? Component.empty() : title;
    }

    public Component title() {
        return title;
    }

    /** Slots addItem may fill: all of them here, the 36 storage slots for a player. */
    int addableSlots() {
        return slots.length;
    }

    @Override
    public int getSize() {
        return slots.length;
    }

    @Override
    public synchronized ItemStack getItem(int slot) {
        return slots[slot];
    }

    @Override
    public synchronized void setItem(int slot, ItemStack item) {
        slots[slot] = item == null || item.getType().isAir() ? null : item.clone();
    }

    @Override
    public synchronized HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftovers = new HashMap<>();
        for (int index = 0; index < items.length; index++) {
            ItemStack item = items[index];
            int remaining = item.getAmount();
            int max = Math.max(1, item.getMaxStackSize());
            for (int slot = 0; slot < addableSlots() && remaining > 0; slot++) {
                ItemStack present = slots[slot];
                if (present != null && present.isSimilar(item) && present.getAmount() < max) {
                    int moved = Math.min(remaining, max - present.getAmount());
                    present.setAmount(present.getAmount() + moved);
                    remaining -= moved;
                }
            }
            for (int slot = 0; slot < addableSlots() && remaining > 0; slot++) {
                if (slots[slot] == null) {
                    ItemStack stack = item.clone();
                    stack.setAmount(Math.min(remaining, max));
                    slots[slot] = stack;
                    remaining -= stack.getAmount();
                }
            }
            if (remaining > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(remaining);
                leftovers.put(index, rest);
            }
        }
        return leftovers;
    }

    @Override
    public synchronized ItemStack[] getContents() {
        return slots.clone();
    }

    @Override
    public synchronized void clear() {
        java.util.Arrays.fill(slots, null);
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }

    /**
     * useSnapshot is ignored and the one stored holder is returned, where Paper makes a snapshot
     * of a block-state holder only when it is true.
     */
    @Override
    public InventoryHolder getHolder(boolean useSnapshot) {
        return holder;
    }
}
