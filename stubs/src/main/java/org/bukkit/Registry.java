// Stand-in for Bukkit's Registry: keyed values looked up by key, and keys by value.
package org.bukkit;

public interface Registry<T extends Keyed> extends Iterable<T> {
    T get(NamespacedKey key);

    NamespacedKey getKey(T value);
}
