/* Stand-in for the Paper server API: block and item types; keys are the lower-case names. */
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR(true, false), WATER(true, true), STONE, DIAMOND, DIAMOND_SWORD, OAK_PLANKS,
    ICE, PACKED_ICE, BLUE_ICE, FROSTED_ICE, SLIME_BLOCK, HONEY_BLOCK;

    public final boolean passable;
    public final boolean liquid;

    Material() { this(false, false); }

    Material(boolean passable, boolean liquid) {
        this.passable = passable;
        this.liquid = liquid;
    }

    public NamespacedKey getKey() { return new NamespacedKey(name().toLowerCase(Locale.ROOT)); }
}
