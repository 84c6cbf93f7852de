/*
 * Stand-in for the Paper server API: the server applies a velocity to a player, such as knockback.
 */
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public final class PlayerVelocityEvent extends PlayerEvent implements Cancellable {
    public PlayerVelocityEvent(Player player) { super(player); }
}
