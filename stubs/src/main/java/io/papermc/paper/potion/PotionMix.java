// Stand-in for the Paper API: a custom brewing stand mix.
package io.papermc.paper.potion;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.RecipeChoice;

/**
 * Lacks Paper's static createPredicateChoice for predicate-based inputs and ingredients.
 */
public final class PotionMix implements Keyed {
    private final NamespacedKey key;
    private final ItemStack result;
    private final RecipeChoice input;
    private final RecipeChoice ingredient;

    public PotionMix(NamespacedKey key, ItemStack result, RecipeChoice input, RecipeChoice ingredient) {
        this.key = key;
        this.result = result.clone();
        this.input = input;
        this.ingredient = ingredient;
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    public ItemStack getResult() {
        return result.clone();
    }

    public RecipeChoice getInput() {
        return input;
    }

    public RecipeChoice getIngredient() {
        return ingredient;
    }
}
