// Stand-in for the Paper API: names a registry by the type it holds.
package io.papermc.paper.registry;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.trim.TrimPattern;

public final class RegistryKey<T> {
    public static final RegistryKey<Enchantment> ENCHANTMENT = new RegistryKey<>(Enchantment.class);
    public static final RegistryKey<TrimPattern> TRIM_PATTERN = new RegistryKey<>(TrimPattern.class);

    private final Class<T> type;

    private RegistryKey(Class<T> type) { this.type = type; }

    Class<T> type() { return type; }
}
