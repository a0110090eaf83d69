// Stand-in for the Paper API: a smithing table's inputs changed and its result is about to be shown.
package org.bukkit.event.inventory;

import org.bukkit.event.HandlerList;
import org.bukkit.inventory.SmithingInventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class PrepareSmithingEvent extends PrepareInventoryResultEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    public PrepareSmithingEvent(InventoryView inventory, ItemStack result) { super(inventory, result); }

    @Override public SmithingInventory getInventory() { return (SmithingInventory) super.getInventory(); }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
