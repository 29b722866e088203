// Stand-in for an open inventory view: the top inventory over the player's own.
package standin;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

record StandInView(Inventory top, Inventory bottom, HumanEntity player, Component title) implements InventoryView {
    @Override
    public Inventory getTopInventory() {
        return top;
    }

    @Override
    public Inventory getBottomInventory() {
        return bottom;
    }

    @Override
    public HumanEntity getPlayer() {
        return player;
    }
}
