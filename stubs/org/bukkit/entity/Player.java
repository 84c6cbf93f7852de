/*
 * Stand-in for the Paper server API: an online player. The host sets the public state; what the
 * player is shown is printed.
 */
package org.bukkit.entity;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public final class Player extends Entity {
    private final String name;
    public Location location;
    public GameMode gameMode = GameMode.SURVIVAL;
    public boolean dead;
    public boolean flying;
    public boolean insideVehicle;
    public boolean gliding;
    public boolean riptiding;
    public boolean swimming;
    public boolean climbing;
    public boolean sprinting;
    public final Set<PotionEffectType> potionEffects = EnumSet.noneOf(PotionEffectType.class);
    public Vector velocity = new Vector(0, 0, 0);
    public final PlayerInventory inventory = new PlayerInventory();
    /** Every text this player was shown, kick reasons included. */
    public final List<String> shown = new CopyOnWriteArrayList<>();

    public Player(String name, Location location) {
        this.name = name;
        this.location = location;
    }

    public String getName() { return name; }

    public Location getLocation() { return location.clone(); }

    public GameMode getGameMode() { return gameMode; }

    public boolean isDead() { return dead; }

    public boolean isFlying() { return flying; }

    public boolean isInsideVehicle() { return insideVehicle; }

    public boolean isGliding() { return gliding; }

    public boolean isRiptiding() { return riptiding; }

    public boolean isSwimming() { return swimming; }

    public boolean isClimbing() { return climbing; }

    public boolean isSprinting() { return sprinting; }

    public boolean hasPotionEffect(PotionEffectType type) { return potionEffects.contains(type); }

    public Vector getVelocity() { return velocity; }

    public PlayerInventory getInventory() { return inventory; }

    /**
     * Only a TextComponent works: any other kind throws ClassCastException, and only the top-level
     * content is kept, without children or style, unlike Paper, which sends the whole component.
     */
    public void sendMessage(Component message) { show(((TextComponent) message).content()); }

    /** Disconnects the player as the server does: off the online list, with a quit event. */
    public void kick(Component reason) {
        show("Disconnected: " + ((TextComponent) reason).content());
        // No PlayerKickEvent is called first, unlike Paper, where cancelling that event keeps the
        // player connected.
        Bukkit.getServer().quit(this);
    }

    private void show(String text) {
        shown.add(text);
        System.out.println("[" + name + " is shown] " + text);
    }
}
