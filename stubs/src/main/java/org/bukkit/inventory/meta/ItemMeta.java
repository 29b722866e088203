// Stand-in for Bukkit's ItemMeta: display name and lore as Adventure components.
package org.bukkit.inventory.meta;

import java.util.List;

import net.kyori.adventure.text.Component;

public interface ItemMeta extends Cloneable {
    boolean hasDisplayName();

    Component displayName();

    void displayName(Component name);

    boolean hasLore();

    List<Component> lore();

    void lore(List<? extends Component> lore);

    ItemMeta clone();
}
