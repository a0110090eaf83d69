// Stand-in for the Paper API: what a ray trace hit.
package org.bukkit.util;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;

public final class RayTraceResult {
    private final Vector hitPosition;
    private final Block hitBlock;
    private final BlockFace hitBlockFace;
    private final Entity hitEntity;

    public RayTraceResult(Vector hitPosition, Block hitBlock, BlockFace hitBlockFace, Entity hitEntity) {
        // No null check or copy here; Bukkit rejects a null hit position and clones it.
        this.hitPosition = hitPosition; this.hitBlock = hitBlock; this.hitBlockFace = hitBlockFace; this.hitEntity = hitEntity;
    }

    public Block getHitBlock() { return hitBlock; }
    public Entity getHitEntity() { return hitEntity; }
}
