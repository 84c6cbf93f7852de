/* Stand-in for the Paper server API: a click in an inventory view. */
package org.bukkit.event.inventory;

import org.bukkit.entity.Entity;
import org.bukkit.inventory.InventoryView;

public final class InventoryClickEvent extends InventoryInteractEvent {
    public InventoryClickEvent(Entity whoClicked, InventoryView view) { super(whoClicked, view); }
}
