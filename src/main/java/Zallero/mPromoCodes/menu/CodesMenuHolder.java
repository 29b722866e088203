/*
 * Marks an inventory as one of the plugin's menus and carries its context: the screen, the code
 * being edited, the page number and a slot-to-code map for list screens. Menus construct the
 * holder and then call createInventory, which makes a Bukkit inventory owned by this holder.
 * getInventory throws until createInventory has run.
 */
package Zallero.mPromoCodes.menu;

import Zallero.mPromoCodes.util.Msg;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.jetbrains.annotations.NotNull;

final class CodesMenuHolder implements InventoryHolder {

    enum Screen {
        MAIN,
        ALL_CODES,
        EXPIRED_CODES,
        UPCOMING_CODES,
        EDIT_CODE,
        EDIT_CONDITIONS
    }

    private final Screen screen;
    private final String code;
    private final int page;
    private final Map<Integer, String> codesBySlot = new HashMap<>();
    private Inventory inventory;

    CodesMenuHolder(Screen screen) {
        this(screen, null, 1);
    }

    CodesMenuHolder(Screen screen, String code, int page) {
        this.screen = screen;
        this.code = code;
        // Page values below 1 are stored as 1, so a page of 0 or less reads back as the first
        // page.
        this.page = Math.max(1, page);
    }

    Inventory createInventory(int size, String title) {
        this.inventory = Bukkit.createInventory(this, size, Msg.component(title));
        return this.inventory;
    }

    void bindCode(int slot, String codeId) {
        this.codesBySlot.put(slot, codeId);
    }

    String codeAt(int slot) {
        return this.codesBySlot.get(slot);
    }

    Screen screen() {
        return this.screen;
    }

    String code() {
        return this.code;
    }

    int page() {
        return this.page;
    }

    @Override
    public @NotNull Inventory getInventory() {
        if (this.inventory == null) {
            throw new IllegalStateException("Inventory has not been created yet");
        }

        return this.inventory;
    }
}
