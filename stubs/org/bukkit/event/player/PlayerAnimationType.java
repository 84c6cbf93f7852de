/* Stand-in for the Paper server API: player animations. */
package org.bukkit.event.player;

public enum PlayerAnimationType { ARM_SWING, OFF_ARM_SWING }
