// Stand-in for the Paper API: the item data components the plugin sets.
package io.papermc.paper.datacomponent;

import io.papermc.paper.datacomponent.item.Consumable;

public final class DataComponentTypes {
    public static final DataComponentType.Valued<Consumable> CONSUMABLE = new DataComponentType.Valued<>() {
        @Override
        public String toString() {
            return "minecraft:consumable";
        }
    };

    private DataComponentTypes() {
    }
}
