// Stand-in for the Paper API: a smithing recipe that trims the base item.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.meta.trim.TrimPattern;

public class SmithingTrimRecipe extends SmithingRecipe {
    private final RecipeChoice template;

    /**
     * Unlike Paper, pattern and copy flag are dropped.
     */
    public SmithingTrimRecipe(NamespacedKey key, RecipeChoice template, RecipeChoice base, RecipeChoice addition,
                              TrimPattern pattern, boolean copyDataComponents) {
        super(key, new ItemStack(Material.AIR), base, addition);
        this.template = template;
    }

    public RecipeChoice getTemplate() {
        return template;
    }
}
