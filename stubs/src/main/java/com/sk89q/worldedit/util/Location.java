// Stand-in for the WorldEdit API: a position in a world.
package com.sk89q.worldedit.util;

import com.sk89q.worldedit.world.World;

public final class Location {
    private final World world;
    private final double x, y, z;

    public Location(World world, double x, double y, double z) { this.world = world; this.x = x; this.y = y; this.z = z; }
}
