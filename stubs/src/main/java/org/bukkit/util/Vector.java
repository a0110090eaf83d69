// Stand-in for the Paper API: a mutable 3D vector.
package org.bukkit.util;

/**
 * Compares by identity here; Bukkit's Vector overrides equals to compare coordinates within a
 * small epsilon.
 */
public final class Vector implements Cloneable {
    private double x, y, z;

    public Vector(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }

    public double length() { return Math.sqrt(x * x + y * y + z * z); }

    public Vector multiply(double factor) { x *= factor; y *= factor; z *= factor; return this; }

    public Vector normalize() { double length = length(); return multiply(1 / length); }

    public Vector zero() { x = 0; y = 0; z = 0; return this; }

    public Vector rotateAroundY(double angle) {
        double cos = Math.cos(angle), sin = Math.sin(angle), nx = cos * x + sin * z, nz = -sin * x + cos * z;
        x = nx; z = nz;
        return this;
    }

    @Override public Vector clone() { return new Vector(x, y, z); }
    @Override public String toString() { return x + "," + y + "," + z; }
}
