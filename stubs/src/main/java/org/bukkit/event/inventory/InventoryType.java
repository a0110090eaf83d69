// Stand-in for the Paper API: kinds of inventories and of their slots.
package org.bukkit.event.inventory;

public enum InventoryType {
    CHEST, PLAYER, CRAFTING, WORKBENCH, FURNACE, BLAST_FURNACE, SMOKER, BREWING, ANVIL, GRINDSTONE, SMITHING, STONECUTTER;

    public enum SlotType { RESULT, CRAFTING, ARMOR, CONTAINER, QUICKBAR, OUTSIDE, FUEL }
}
