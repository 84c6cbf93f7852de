/* Stand-in for the Paper server API: an inventory of some type. */
package org.bukkit.inventory;

import org.bukkit.event.inventory.InventoryType;

public final class Inventory {
    private final InventoryType type;

    public Inventory(InventoryType type) { this.type = type; }

    public InventoryType getType() { return type; }
}
