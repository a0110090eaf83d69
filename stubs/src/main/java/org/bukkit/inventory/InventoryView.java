// Stand-in for the Paper API: what a player has open (top inventory over its own) and the item on the cursor.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public class InventoryView {
    private final Inventory top;
    private final Inventory bottom;
    private final HumanEntity player;
    private ItemStack cursor;

    public InventoryView(Inventory top, Inventory bottom, HumanEntity player) {
        this.top = top;
        this.bottom = bottom;
        this.player = player;
    }

    public Inventory getTopInventory() {
        return top;
    }

    public Inventory getBottomInventory() {
        return bottom;
    }

    public HumanEntity getPlayer() {
        return player;
    }

    public ItemStack getCursor() {
        return cursor;
    }

    public void setCursor(ItemStack cursor) {
        this.cursor = cursor == null || cursor.getType().isAir() || cursor.getAmount() <= 0 ? null : cursor;
    }

    /** Raw slots below the top size are the top inventory's, the rest the player inventory's. */
    public Inventory getInventory(int rawSlot) {
        if (rawSlot < 0 || rawSlot >= countSlots()) return null;
        return rawSlot < top.getSize() ? top : bottom;
    }

    /**
     * The slot within getInventory(rawSlot). Over another inventory, player slots 9-35 come first, then the
     * hotbar 0-8; in the player's own view (its 5-slot crafting grid on top) armor 5-8, 9-35, hotbar 36-44, off hand 45.
     */
    public int convertSlot(int rawSlot) {
        if (rawSlot < top.getSize()) return rawSlot;
        if (ownView()) return rawSlot < 9 ? 44 - rawSlot : rawSlot < 36 ? rawSlot : rawSlot < 45 ? rawSlot - 36 : 40;
        int slot = rawSlot - top.getSize();
        return slot < 27 ? slot + 9 : slot - 27;
    }

    /** Number of raw slots of this view. */
    public int countSlots() {
        return ownView() ? 46 : top.getSize() + 36;
    }

    private boolean ownView() {
        return top.getHolder() == player && top.getSize() == 5;
    }
}
