// Stand-in for Bukkit's Advancement.
package org.bukkit.advancement;

import org.bukkit.Keyed;

public interface Advancement extends Keyed {
}
