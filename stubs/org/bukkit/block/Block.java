/* Stand-in for the Paper server API: a block of the world. */
package org.bukkit.block;

import org.bukkit.Material;

public final class Block {
    private final Material type;

    public Block(Material type) { this.type = type; }

    public Material getType() { return type; }

    public boolean isPassable() { return type.passable; }

    public boolean isLiquid() { return type.liquid; }
}
