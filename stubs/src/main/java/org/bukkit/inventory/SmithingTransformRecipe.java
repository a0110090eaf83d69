// Stand-in for the Paper API: a smithing recipe that turns the base into the result.
package org.bukkit.inventory;

import org.bukkit.NamespacedKey;

public class SmithingTransformRecipe extends SmithingRecipe {
    private final RecipeChoice template;

    /**
     * copyDataComponents is dropped, unlike Paper.
     */
    public SmithingTransformRecipe(NamespacedKey key, ItemStack result, RecipeChoice template, RecipeChoice base,
                                   RecipeChoice addition, boolean copyDataComponents) {
        super(key, result, base, addition);
        this.template = template;
    }

    public RecipeChoice getTemplate() {
        return template;
    }
}
