// Stand-in for Bukkit's InventoryClickEvent: a click on a raw slot of an open view (top inventory first).
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    private final InventoryView view;
    private final int rawSlot;
    private final ItemStack current;
    private boolean cancelled;

    public InventoryClickEvent(InventoryView view, int rawSlot, ItemStack current) {
        this.view = view;
        this.rawSlot = rawSlot;
        this.current = current;
    }

    public HumanEntity getWhoClicked() {
        return view.getPlayer();
    }

    public InventoryView getView() {
        return view;
    }

    public int getRawSlot() {
        return rawSlot;
    }

    /**
     * This returns the item given at construction, unlike Bukkit, which reads the clicked slot
     * from the view on each call, so later slot changes show there but not here.
     */
    public ItemStack getCurrentItem() {
        return current;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
