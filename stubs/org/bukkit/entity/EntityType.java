/* Stand-in for the Paper server API: entity types; keys are the lower-case names. */
package org.bukkit.entity;

import java.util.Locale;
import org.bukkit.NamespacedKey;

public enum EntityType {
    ARROW, SNOWBALL;

    public NamespacedKey getKey() { return new NamespacedKey(name().toLowerCase(Locale.ROOT)); }
}
