// Stand-in for Bukkit's Inventory: numbered slots of item stacks with an optional holder.
package org.bukkit.inventory;

import java.util.HashMap;

public interface Inventory {
    int getSize();

    ItemStack getItem(int slot);

    void setItem(int slot, ItemStack item);

    /** Adds the items to matching stacks, then empty slots; returns what did not fit, by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);

    ItemStack[] getContents();

    void clear();

    InventoryHolder getHolder();

    /** Paper's variant; useSnapshot matters only for block holders, which the stand-in has none of. */
    InventoryHolder getHolder(boolean useSnapshot);
}
