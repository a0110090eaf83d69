// Stand-in for the Paper API: how an item is animated while used.
package io.papermc.paper.datacomponent.item.consumable;

public enum ItemUseAnimation {
    NONE, EAT, DRINK, BLOCK, BOW, SPEAR, CROSSBOW, SPYGLASS, TOOT_HORN, BRUSH, BUNDLE
}
