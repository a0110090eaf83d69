// Stand-in for the Paper API: an open anvil with its repair costs.
package org.bukkit.inventory.view;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public class AnvilView extends InventoryView {
    private int maximumRepairCost = 40;
    private int repairCost;
    private int repairItemCountCost;

    public AnvilView(AnvilInventory top, Inventory bottom, HumanEntity player) {
        super(top, bottom, player);
    }

    @Override
    public AnvilInventory getTopInventory() {
        return (AnvilInventory) super.getTopInventory();
    }

    public int getMaximumRepairCost() {
        return maximumRepairCost;
    }

    public void setMaximumRepairCost(int levels) {
        this.maximumRepairCost = levels;
    }

    /**
     * This only stores the value. No getter reads it back here, unlike Bukkit's getRepairCost.
     */
    public void setRepairCost(int levels) {
        this.repairCost = levels;
    }

    public void setRepairItemCountCost(int amount) {
        this.repairItemCountCost = amount;
    }
}
