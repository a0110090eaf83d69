// Stand-in for the Paper API: a furnace-like recipe with one input.
package org.bukkit.inventory;

import org.bukkit.NamespacedKey;

public abstract class CookingRecipe<T extends CookingRecipe<T>> extends KeyedRecipe {
    private final RecipeChoice input;

    /**
     * Experience and cookingTime are dropped, unlike Paper, which keeps them.
     */
    protected CookingRecipe(NamespacedKey key, ItemStack result, RecipeChoice input, float experience, int cookingTime) {
        super(key, result);
        this.input = input;
    }

    public RecipeChoice getInputChoice() {
        return input;
    }
}
