// Stand-in for the Paper API: an enchantment; the constants are what the enchantment registry holds.
package org.bukkit.enchantments;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/**
 * Only ten enchantments exist here, holding just a key, unlike Paper's full set with level and
 * target methods.
 */
public final class Enchantment implements Keyed {
    public static final Enchantment SHARPNESS = new Enchantment("sharpness");
    public static final Enchantment UNBREAKING = new Enchantment("unbreaking");
    public static final Enchantment EFFICIENCY = new Enchantment("efficiency");
    public static final Enchantment PROTECTION = new Enchantment("protection");
    public static final Enchantment FIRE_ASPECT = new Enchantment("fire_aspect");
    public static final Enchantment LOOTING = new Enchantment("looting");
    public static final Enchantment FORTUNE = new Enchantment("fortune");
    public static final Enchantment MENDING = new Enchantment("mending");
    public static final Enchantment KNOCKBACK = new Enchantment("knockback");
    public static final Enchantment POWER = new Enchantment("power");

    private final NamespacedKey key;

    private Enchantment(String name) {
        this.key = NamespacedKey.minecraft(name);
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }
}
