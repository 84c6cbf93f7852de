/* Stand-in for the Paper server API: a player takes the result of a recipe. */
package org.bukkit.event.inventory;

import org.bukkit.entity.Entity;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.Recipe;

public final class CraftItemEvent extends InventoryInteractEvent {
    private final Recipe recipe;

    public CraftItemEvent(Entity whoClicked, InventoryView view, Recipe recipe) {
        super(whoClicked, view);
        this.recipe = recipe;
    }

    public Recipe getRecipe() { return recipe; }
}
