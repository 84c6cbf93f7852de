/* Stand-in for the Paper server API: a player's inventory; an empty hand holds air. */
package org.bukkit.inventory;

import org.bukkit.Material;

public final class PlayerInventory {
    public ItemStack itemInMainHand = new ItemStack(Material.AIR, 0);

    public ItemStack getItemInMainHand() { return itemInMainHand; }
}
