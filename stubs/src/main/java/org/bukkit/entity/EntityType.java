// Stand-in for the Paper API: entity types; mobs are plain LivingEntity instances of their type.
package org.bukkit.entity;

public enum EntityType {
    PLAYER(Player.class), ARMOR_STAND(ArmorStand.class), ITEM_DISPLAY(ItemDisplay.class), INTERACTION(Interaction.class),
    ITEM(Item.class), UNKNOWN(null),
    ZOMBIE, HUSK, SKELETON, CREEPER, SPIDER, ENDERMAN, SLIME, WITCH, BLAZE, PIGLIN, COW, PIG, SHEEP, CHICKEN, HORSE,
    DONKEY, WOLF, CAT, FOX, RABBIT, GOAT, BEE, AXOLOTL, FROG, ALLAY, VILLAGER, IRON_GOLEM, SNOW_GOLEM;

    private final Class<? extends Entity> entityClass;

    EntityType() { this(LivingEntity.class); }

    EntityType(Class<? extends Entity> entityClass) { this.entityClass = entityClass; }

    public Class<? extends Entity> getEntityClass() { return entityClass; }
}
