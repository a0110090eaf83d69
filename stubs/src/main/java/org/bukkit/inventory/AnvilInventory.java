// Stand-in for the Paper API: anvil slots (0 and 1 the inputs, 2 the result).
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

public class AnvilInventory extends Inventory {
    public AnvilInventory(InventoryHolder holder) {
        super(holder, 3, Component.text("Repair & Name"));
    }
}
