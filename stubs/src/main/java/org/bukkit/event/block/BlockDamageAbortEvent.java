// Stand-in for the Paper API: a player stops mining a block.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

/**
 * Holds the block and the player who stopped mining it; it cannot be cancelled.
 */
public class BlockDamageAbortEvent extends BlockEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Player player;
    private final ItemStack itemInHand;

    public BlockDamageAbortEvent(Player player, Block block, ItemStack itemInHand) {
        super(block);
        this.player = player;
        this.itemInHand = itemInHand;
    }

    public Player getPlayer() { return player; }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
