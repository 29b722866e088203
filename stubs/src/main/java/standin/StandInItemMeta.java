// Stand-in for an item's meta: display name and lore.
package standin;

import java.util.List;
import java.util.Objects;

import net.kyori.adventure.text.Component;

import org.bukkit.inventory.meta.ItemMeta;

public final class StandInItemMeta implements ItemMeta {
    private Component displayName;
    private List<Component> lore;

    @Override
    public boolean hasDisplayName() {
        return displayName != null;
    }

    @Override
    public Component displayName() {
        return displayName;
    }

    @Override
    public void displayName(Component name) {
        this.displayName = name;
    }

    @Override
    public boolean hasLore() {
        return lore != null && !lore.isEmpty();
    }

    @Override
    public List<Component> lore() {
        return lore;
    }

    @Override
    public void lore(List<? extends Component> lines) {
        this.lore = lines == null ? null : List.copyOf(lines);
    }

    @Override
    public StandInItemMeta clone() {
        StandInItemMeta copy = new StandInItemMeta();
        copy.displayName = displayName;
        copy.lore = lore;
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StandInItemMeta that && Objects.equals(displayName, that.displayName) && Objects.equals(lore, that.lore);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore);
    }

    @Override
    public String toString() {
        return "name=\"" + StandInSender.plain(displayName) + "\""
                + (lore == null ? "" : ", lore=" + lore.stream().map(StandInSender::plain).toList());
    }
}
