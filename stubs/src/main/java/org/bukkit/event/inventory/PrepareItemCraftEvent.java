// Stand-in for the Paper API: a crafting grid changed and its result is about to be shown.
package org.bukkit.event.inventory;

import org.bukkit.event.HandlerList;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.Recipe;

public class PrepareItemCraftEvent extends InventoryEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final CraftingInventory matrix;
    /**
     * Unlike Paper, there is no isRepair getter for this flag.
     */
    private final boolean repair;

    public PrepareItemCraftEvent(CraftingInventory what, InventoryView view, boolean isRepair) {
        super(view);
        this.matrix = what;
        this.repair = isRepair;
    }

    public Recipe getRecipe() { return matrix.getRecipe(); }

    @Override public CraftingInventory getInventory() { return matrix; }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
