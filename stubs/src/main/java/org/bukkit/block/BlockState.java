// Stand-in for the Paper API: a snapshot of a block that can be written back.
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

public class BlockState {
    private final Block block;
    private final BlockData data;

    public BlockState(Block block) {
        this.block = block;
        this.data = block.getBlockData();
    }

    public Block getBlock() { return block; }
    public Material getType() { return data.getMaterial(); }
    public BlockData getBlockData() { return data.clone(); }

    /** Writes the snapshot back to the block; always succeeds here. */
    public boolean update(boolean force, boolean applyPhysics) {
        // force is ignored; Paper checks the type.
        block.setBlockData(data, applyPhysics);
        return true;
    }
}
