// Stand-in for the Paper API: smithing table slots (template, base, addition, result).
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

public class SmithingInventory extends Inventory {
    private Recipe recipe;

    public SmithingInventory(InventoryHolder holder) {
        super(holder, 4, Component.text("Upgrade Gear"));
    }

    public ItemStack getInputTemplate() {
        return getItem(0);
    }

    public ItemStack getInputEquipment() {
        return getItem(1);
    }

    public ItemStack getInputMineral() {
        return getItem(2);
    }

    public ItemStack getResult() {
        return getItem(3);
    }

    public void setResult(ItemStack result) {
        setItem(3, result);
    }

    public Recipe getRecipe() {
        return recipe;
    }

    /**
     * Only this stub has a recipe setter. In Paper, the server sets the recipe from the table's
     * inputs.
     */
    public void setRecipe(Recipe recipe) {
        this.recipe = recipe;
    }
}
