// Stand-in for the Paper API: a block's type and state.
package org.bukkit.block.data;

import org.bukkit.Material;

/**
 * Holds only a material, so getAsString gives the bare key without the state properties Paper
 * lists.
 */
public class BlockData implements Cloneable {
    private final Material material;

    public BlockData(Material material) { this.material = material; }

    public Material getMaterial() { return material; }

    /** The state text, e.g. "minecraft:stone" or "minecraft:light[level=15]". */
    public String getAsString() { return material.getKey().toString(); }

    @Override public BlockData clone() {
        try {
            return (BlockData) super.clone();
        } catch (CloneNotSupportedException impossible) {
            throw new AssertionError(impossible);
        }
    }

    @Override public boolean equals(Object other) {
        return other != null && other.getClass() == getClass() && ((BlockData) other).getAsString().equals(getAsString());
    }

    @Override public int hashCode() { return getAsString().hashCode(); }
    @Override public String toString() { return getAsString(); }
}
