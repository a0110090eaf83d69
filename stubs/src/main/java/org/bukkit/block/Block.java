// Stand-in for the Paper API: one block position in a world; its data lives in the world.
package org.bukkit.block;

import java.util.Objects;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public final class Block {
    private final World world;
    private final int x, y, z;

    public Block(World world, int x, int y, int z) { this.world = world; this.x = x; this.y = y; this.z = z; }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public Location getLocation() { return new Location(world, x, y, z); }
    public Chunk getChunk() { return world.getChunkAt(x >> 4, z >> 4); }
    public Block getRelative(BlockFace face) { return world.getBlockAt(x + face.getModX(), y + face.getModY(), z + face.getModZ()); }

    public BlockData getBlockData() { return world.blockData(x, y, z).clone(); }
    public void setBlockData(BlockData data) { setBlockData(data, true); }
    /**
     * applyPhysics is ignored and the data is simply stored, whereas Paper runs block physics when
     * it is true.
     */
    public void setBlockData(BlockData data, boolean applyPhysics) { world.setBlockData(x, y, z, data.clone()); }
    public Material getType() { return world.blockData(x, y, z).getMaterial(); }
    public void setType(Material type) { setType(type, true); }
    /**
     * applyPhysics is ignored here too; Paper updates neighbouring blocks when it is true.
     */
    public void setType(Material type, boolean applyPhysics) { world.setBlockData(x, y, z, type.createBlockData()); }
    public BlockState getState() { return new BlockState(this); }

    public boolean isEmpty() { return getType().isAir(); }
    public boolean isLiquid() { return getType() == Material.WATER || getType() == Material.LAVA; }
    public boolean isPassable() { return !getType().isSolid(); }

    @Override public boolean equals(Object other) {
        return other instanceof Block b && b.world == world && b.x == x && b.y == y && b.z == z;
    }

    @Override public int hashCode() { return Objects.hash(world, x, y, z); }
    @Override public String toString() { return x + " " + y + " " + z + " " + getBlockData().getAsString(); }
}
