// Stand-in for the Paper API: brewing stand slots (0-2 bottles, 3 ingredient, 4 fuel).
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

public class BrewerInventory extends Inventory {
    public BrewerInventory(InventoryHolder holder) {
        super(holder, 5, Component.text("Brewing Stand"));
    }

    public ItemStack getIngredient() {
        return getItem(3);
    }
}
