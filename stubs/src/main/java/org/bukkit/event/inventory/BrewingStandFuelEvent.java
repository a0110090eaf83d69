// Stand-in for the Paper API: an item is offered as brewing-stand fuel.
package org.bukkit.event.inventory;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.block.BlockEvent;
import org.bukkit.inventory.ItemStack;

public class BrewingStandFuelEvent extends BlockEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final ItemStack fuel;
    /**
     * Unlike Paper, there is no getter or setter for fuel power and no consuming flag.
     */
    private final int fuelPower;
    private boolean cancelled;

    public BrewingStandFuelEvent(Block block, ItemStack fuel, int fuelPower) {
        super(block);
        this.fuel = fuel;
        this.fuelPower = fuelPower;
    }

    public ItemStack getFuel() { return fuel; }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
