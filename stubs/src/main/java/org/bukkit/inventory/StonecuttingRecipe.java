// Stand-in for the Paper API: a stonecutter recipe.
package org.bukkit.inventory;

import org.bukkit.NamespacedKey;

public class StonecuttingRecipe extends KeyedRecipe {
    private final RecipeChoice input;

    public StonecuttingRecipe(NamespacedKey key, ItemStack result, RecipeChoice input) {
        super(key, result);
        this.input = input;
    }

    public RecipeChoice getInputChoice() {
        return input;
    }
}
