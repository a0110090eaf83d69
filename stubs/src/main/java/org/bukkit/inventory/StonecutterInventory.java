// Stand-in for the Paper API: stonecutter slots (0 input, 1 result).
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

public class StonecutterInventory extends Inventory {
    public StonecutterInventory(InventoryHolder holder) {
        super(holder, 2, Component.text("Stonecutter"));
    }

    public ItemStack getInputItem() {
        return getItem(0);
    }
}
