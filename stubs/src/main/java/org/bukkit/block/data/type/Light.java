// Stand-in for the Paper API: the light block's data, with its level.
package org.bukkit.block.data.type;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

public class Light extends BlockData {
    private int level = 15;

    public Light() { super(Material.LIGHT); }

    public int getLevel() { return level; }

    public void setLevel(int level) {
        if (level < 0 || level > 15) throw new IllegalArgumentException("Light level out of range: " + level);
        this.level = level;
    }

    /**
     * Omits waterlogged, which Paper includes.
     */
    @Override public String getAsString() { return super.getAsString() + "[level=" + level + "]"; }
}
