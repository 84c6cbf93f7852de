/* Stand-in for the Paper server API: a player acts in an open inventory view. */
package org.bukkit.event.inventory;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.InventoryView;

public abstract class InventoryInteractEvent extends Event implements Cancellable {
    private final Entity whoClicked;
    private final InventoryView view;

    protected InventoryInteractEvent(Entity whoClicked, InventoryView view) {
        this.whoClicked = whoClicked;
        this.view = view;
    }

    public Entity getWhoClicked() { return whoClicked; }

    public InventoryView getView() { return view; }
}
