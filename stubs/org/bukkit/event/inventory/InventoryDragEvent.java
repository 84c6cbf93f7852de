/* Stand-in for the Paper server API: a drag across an inventory view. */
package org.bukkit.event.inventory;

import org.bukkit.entity.Entity;
import org.bukkit.inventory.InventoryView;

public final class InventoryDragEvent extends InventoryInteractEvent {
    public InventoryDragEvent(Entity whoClicked, InventoryView view) { super(whoClicked, view); }
}
