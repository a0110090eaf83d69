// Stand-in for the Paper API: a crafting grid; slot 0 is the result, slots 1.. the matrix.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

public class CraftingInventory extends Inventory {
    private Recipe recipe;

    public CraftingInventory(InventoryHolder holder, int size) {
        super(holder, size, Component.text("Crafting"));
    }

    public ItemStack[] getMatrix() {
        ItemStack[] matrix = new ItemStack[getSize() - 1];
        for (int i = 0; i < matrix.length; i++) matrix[i] = getItem(i + 1);
        return matrix;
    }

    public ItemStack getResult() {
        return getItem(0);
    }

    public void setResult(ItemStack result) {
        setItem(0, result);
    }

    public Recipe getRecipe() {
        return recipe;
    }

    /**
     * Only this stub has a recipe setter. In Paper, the server sets the recipe by matching the
     * grid.
     */
    public void setRecipe(Recipe recipe) {
        this.recipe = recipe;
    }
}
