// Stand-in for the Paper API: a shaped crafting recipe.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

public class ShapedRecipe extends KeyedRecipe {
    private String[] shape = new String[0];
    private final Map<Character, RecipeChoice> choices = new HashMap<>();

    public ShapedRecipe(NamespacedKey key, ItemStack result) {
        super(key, result);
    }

    public ShapedRecipe shape(String... shape) {
        this.shape = shape.clone();
        return this;
    }

    public ShapedRecipe setIngredient(char key, RecipeChoice choice) {
        // Any symbol is stored here, whereas Paper throws IllegalArgumentException for a symbol
        // absent from the shape.
        choices.put(key, choice);
        return this;
    }

    public String[] getShape() {
        return shape.clone();
    }

    public Map<Character, RecipeChoice> getChoiceMap() {
        return new HashMap<>(choices);
    }
}
