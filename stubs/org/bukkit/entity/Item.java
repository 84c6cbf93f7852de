/* Stand-in for the Paper server API: a dropped item stack lying in the world. */
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public final class Item extends Entity {
    private final ItemStack stack;

    public Item(ItemStack stack) { this.stack = stack; }

    public ItemStack getItemStack() { return stack; }
}
