// Stand-in for the Paper API: the world border, a square around the centre.
package org.bukkit;

public final class WorldBorder {
    private double size = 59_999_968;

    public double getSize() { return size; }

    public boolean isInside(Location location) {
        double half = size / 2;
        // Centre fixed at 0,0 here, unlike Paper's movable border.
        return Math.abs(location.getX()) <= half && Math.abs(location.getZ()) <= half;
    }
}
