// Stand-in for Bukkit's PlayerInventory: 36 storage slots (0-8 the hotbar) plus armour and off hand.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface PlayerInventory extends Inventory {
    ItemStack[] getStorageContents();

    ItemStack getItemInMainHand();

    void setItemInMainHand(ItemStack item);

    @Override
    HumanEntity getHolder();
}
