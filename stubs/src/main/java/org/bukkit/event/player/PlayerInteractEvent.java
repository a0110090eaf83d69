// Stand-in for the Paper API: a player clicks air or a block; cancelling denies both the block use and the item use.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class PlayerInteractEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Action action;
    private final ItemStack item;
    private final Block clickedBlock;
    private final BlockFace blockFace;
    private final EquipmentSlot hand;
    /**
     * Unlike Paper, there is no setUseInteractedBlock or setUseItemInHand, so both results change
     * only through setCancelled.
     */
    private Event.Result useClickedBlock;
    private Event.Result useItemInHand = Event.Result.DEFAULT;

    public PlayerInteractEvent(Player who, Action action, ItemStack item, Block clickedBlock, BlockFace clickedFace,
                               EquipmentSlot hand) {
        super(who);
        this.action = action;
        this.item = item;
        this.clickedBlock = clickedBlock;
        this.blockFace = clickedFace;
        this.hand = hand;
        this.useClickedBlock = clickedBlock == null ? Event.Result.DENY : Event.Result.ALLOW;
    }

    public Action getAction() { return action; }
    public ItemStack getItem() { return item; }
    public Block getClickedBlock() { return clickedBlock; }
    public BlockFace getBlockFace() { return blockFace; }
    public EquipmentSlot getHand() { return hand; }
    public Event.Result useInteractedBlock() { return useClickedBlock; }
    public Event.Result useItemInHand() { return useItemInHand; }

    @Override public boolean isCancelled() { return useClickedBlock == Event.Result.DENY; }

    @Override
    public void setCancelled(boolean cancel) {
        useClickedBlock = cancel ? Event.Result.DENY : useClickedBlock == Event.Result.DENY ? Event.Result.DEFAULT : useClickedBlock;
        useItemInHand = cancel ? Event.Result.DENY : useItemInHand == Event.Result.DENY ? Event.Result.DEFAULT : useItemInHand;
    }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
