package Zallero.mPromoCodes.domain;

import org.bukkit.Material;

/** Items the player must carry in the storage slots of the inventory. */
public record RequiredItem(Material material, int amount) {
}
