// Stand-in for the Paper API: a 16x16 column of the world with its own persistent data.
package org.bukkit;

import org.bukkit.entity.Entity;
import org.bukkit.persistence.PersistentDataContainer;

public final class Chunk {
    private final World world;
    private final int x, z;
    private final PersistentDataContainer data = new PersistentDataContainer();

    public Chunk(World world, int x, int z) { this.world = world; this.x = x; this.z = z; }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getZ() { return z; }
    /**
     * Always true in this stub, unlike Paper, where a chunk can be unloaded.
     */
    public boolean isLoaded() { return true; }
    public PersistentDataContainer getPersistentDataContainer() { return data; }

    public Entity[] getEntities() {
        return world.getEntities().stream().filter(entity -> {
            Location at = entity.getLocation();
            return at.getBlockX() >> 4 == x && at.getBlockZ() >> 4 == z;
        }).toArray(Entity[]::new);
    }
}
