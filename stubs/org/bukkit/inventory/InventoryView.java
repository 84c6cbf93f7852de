/*
 * Stand-in for the Paper server API: an open inventory window; the top inventory is the container
 * or the player's own crafting grid.
 */
package org.bukkit.inventory;

public final class InventoryView {
    private final Inventory top;

    public InventoryView(Inventory top) { this.top = top; }

    public Inventory getTopInventory() { return top; }
}
