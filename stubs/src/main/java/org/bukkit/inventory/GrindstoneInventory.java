// Stand-in for the Paper API: grindstone slots (0 and 1 the inputs, 2 the result).
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

public class GrindstoneInventory extends Inventory {
    public GrindstoneInventory(InventoryHolder holder) {
        super(holder, 3, Component.text("Repair & Disenchant"));
    }
}
