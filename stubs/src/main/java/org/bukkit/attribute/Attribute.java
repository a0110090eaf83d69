// Stand-in for the Paper API: entity attributes, looked up by key through Registry.ATTRIBUTE.
package org.bukkit.attribute;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/**
 * Only a fixed set of attributes exists here, each carrying a baked-in default, while Paper's
 * Attribute offers more, such as FOLLOW_RANGE.
 */
public final class Attribute implements Keyed {
    public static final Attribute MAX_HEALTH = new Attribute("max_health", 20);
    public static final Attribute MAX_ABSORPTION = new Attribute("max_absorption", 0);
    public static final Attribute ATTACK_DAMAGE = new Attribute("attack_damage", 1);
    public static final Attribute ATTACK_SPEED = new Attribute("attack_speed", 4);
    public static final Attribute ATTACK_KNOCKBACK = new Attribute("attack_knockback", 0);
    public static final Attribute ARMOR = new Attribute("armor", 0);
    public static final Attribute ARMOR_TOUGHNESS = new Attribute("armor_toughness", 0);
    public static final Attribute KNOCKBACK_RESISTANCE = new Attribute("knockback_resistance", 0);
    public static final Attribute MOVEMENT_SPEED = new Attribute("movement_speed", 0.1);
    public static final Attribute LUCK = new Attribute("luck", 0);
    public static final Attribute SCALE = new Attribute("scale", 1);
    public static final Attribute GRAVITY = new Attribute("gravity", 0.08);
    public static final Attribute JUMP_STRENGTH = new Attribute("jump_strength", 0.42);
    public static final Attribute STEP_HEIGHT = new Attribute("step_height", 0.6);
    public static final Attribute SAFE_FALL_DISTANCE = new Attribute("safe_fall_distance", 3);
    public static final Attribute BLOCK_INTERACTION_RANGE = new Attribute("block_interaction_range", 4.5);
    public static final Attribute ENTITY_INTERACTION_RANGE = new Attribute("entity_interaction_range", 3);
    public static final Attribute BLOCK_BREAK_SPEED = new Attribute("block_break_speed", 1);
    public static final Attribute MINING_EFFICIENCY = new Attribute("mining_efficiency", 0);

    private final NamespacedKey key;
    private final double defaultValue;

    private Attribute(String key, double defaultValue) { this.key = NamespacedKey.minecraft(key); this.defaultValue = defaultValue; }

    @Override public NamespacedKey getKey() { return key; }
    public double getDefaultValue() { return defaultValue; }
    @Override public String toString() { return key.toString(); }
}
