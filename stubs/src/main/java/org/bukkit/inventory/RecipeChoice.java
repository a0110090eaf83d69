// Stand-in for the Paper API: what a recipe slot accepts.
package org.bukkit.inventory;

import java.util.List;
import java.util.function.Predicate;

import org.bukkit.Material;

public interface RecipeChoice extends Predicate<ItemStack> {
    @Override
    boolean test(ItemStack item);

    static RecipeChoice predicateChoice(Predicate<ItemStack> predicate, ItemStack example) {
        return predicate::test;
    }

    final class MaterialChoice implements RecipeChoice {
        private final List<Material> choices;

        public MaterialChoice(Material... choices) {
            // Empty lists and air are accepted here, whereas Paper's constructor rejects both.
            this.choices = List.of(choices);
        }

        @Override
        public boolean test(ItemStack item) {
            return item != null && choices.contains(item.getType());
        }
    }
}
