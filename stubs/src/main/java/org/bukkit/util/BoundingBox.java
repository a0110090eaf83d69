// Stand-in for the Paper API: an axis-aligned box.
package org.bukkit.util;

public final class BoundingBox {
    private final double minX, minY, minZ, maxX, maxY, maxZ;

    public BoundingBox(double x1, double y1, double z1, double x2, double y2, double z2) {
        minX = Math.min(x1, x2); minY = Math.min(y1, y2); minZ = Math.min(z1, z2);
        maxX = Math.max(x1, x2); maxY = Math.max(y1, y2); maxZ = Math.max(z1, z2);
    }

    public boolean overlaps(BoundingBox other) {
        return minX < other.maxX && maxX > other.minX && minY < other.maxY && maxY > other.minY
            && minZ < other.maxZ && maxZ > other.minZ;
    }

    public double getVolume() { return (maxX - minX) * (maxY - minY) * (maxZ - minZ); }

    public boolean contains(double x, double y, double z) {
        // Points on the maximum edges count as inside here, whereas Bukkit's contains excludes the
        // maximum bounds.
        return x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ;
    }
}
