/*
 * Stand-in for the Paper server API: inventory types; CRAFTING tops a player's own survival view,
 * CREATIVE the creative one.
 */
package org.bukkit.event.inventory;

public enum InventoryType { CHEST, CRAFTING, CREATIVE, WORKBENCH }
