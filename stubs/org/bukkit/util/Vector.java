/* Stand-in for the Paper server API: a velocity in blocks per tick. */
package org.bukkit.util;

public final class Vector {
    private final double x;
    private final double y;
    private final double z;

    public Vector(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getY() { return y; }
}
