// Stand-in for the Paper API: the key and result that each recipe kind keeps.
package org.bukkit.inventory;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

abstract class KeyedRecipe implements Recipe, Keyed {
    private final NamespacedKey key;
    private final ItemStack result;

    KeyedRecipe(NamespacedKey key, ItemStack result) {
        this.key = key;
        this.result = result.clone();
    }

    @Override
    public ItemStack getResult() {
        return result.clone();
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }
}
