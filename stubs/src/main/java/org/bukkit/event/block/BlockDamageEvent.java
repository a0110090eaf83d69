// Stand-in for the Paper API: a player starts mining a block.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

/**
 * Holds the block, the mining player, the face hit, the held item and whether it breaks at once,
 * with a cancel flag.
 */
public class BlockDamageEvent extends BlockEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Player player;
    private final BlockFace blockFace;
    private final ItemStack itemInHand;
    private final boolean instaBreak;
    private boolean cancelled;

    public BlockDamageEvent(Player player, Block block, BlockFace blockFace, ItemStack itemInHand, boolean instaBreak) {
        super(block);
        this.player = player;
        this.blockFace = blockFace;
        this.itemInHand = itemInHand;
        this.instaBreak = instaBreak;
    }

    public Player getPlayer() { return player; }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
