// Stand-in for the Paper API: a shapeless crafting recipe.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.NamespacedKey;

public class ShapelessRecipe extends KeyedRecipe {
    private final List<RecipeChoice> choices = new ArrayList<>();

    public ShapelessRecipe(NamespacedKey key, ItemStack result) {
        super(key, result);
    }

    public ShapelessRecipe addIngredient(RecipeChoice choice) {
        // No limit here, whereas Paper throws beyond nine ingredients.
        choices.add(choice);
        return this;
    }

    public List<RecipeChoice> getChoiceList() {
        return new ArrayList<>(choices);
    }
}
