// Stand-in for the Paper API: item rarity.
package org.bukkit.inventory;

public enum ItemRarity {
    COMMON, UNCOMMON, RARE, EPIC
}
