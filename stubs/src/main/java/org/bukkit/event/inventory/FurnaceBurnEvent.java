// Stand-in for the Paper API: a furnace-like block starts burning a fuel item.
package org.bukkit.event.inventory;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.block.BlockEvent;
import org.bukkit.inventory.ItemStack;

public class FurnaceBurnEvent extends BlockEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final ItemStack fuel;
    /**
     * Unlike Paper, there is no getter or setter for burn time and no burning flag.
     */
    private final int burnTime;
    private boolean cancelled;

    public FurnaceBurnEvent(Block block, ItemStack fuel, int burnTime) {
        super(block);
        this.fuel = fuel;
        this.burnTime = burnTime;
    }

    public ItemStack getFuel() { return fuel; }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
