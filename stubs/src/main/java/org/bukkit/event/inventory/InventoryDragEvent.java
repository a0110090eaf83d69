// Stand-in for the Paper API: a player drags items over slots of an open inventory view.
package org.bukkit.event.inventory;

import java.util.Map;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryDragEvent extends InventoryInteractEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    /**
     * Unlike Paper, none of the drag fields have getters.
     */
    private final ItemStack newCursor;
    private final ItemStack oldCursor;
    private final boolean right;
    private final Map<Integer, ItemStack> slots;

    public InventoryDragEvent(InventoryView what, ItemStack newCursor, ItemStack oldCursor, boolean right,
                              Map<Integer, ItemStack> slots) {
        super(what);
        this.newCursor = newCursor;
        this.oldCursor = oldCursor;
        this.right = right;
        this.slots = slots;
    }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
