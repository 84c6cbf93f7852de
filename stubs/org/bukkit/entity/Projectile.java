/* Stand-in for the Paper server API: a launched projectile. */
package org.bukkit.entity;

public final class Projectile extends Entity {
    private final EntityType type;
    private final Entity shooter;

    public Projectile(EntityType type, Entity shooter) {
        this.type = type;
        this.shooter = shooter;
    }

    public EntityType getType() { return type; }

    public Entity getShooter() { return shooter; }
}
