/* Stand-in for the Paper server API: a namespaced key such as minecraft:stone. */
package org.bukkit;

public final class NamespacedKey {
    private final String key;

    public NamespacedKey(String key) { this.key = key; }

    public String getKey() { return key; }
}
