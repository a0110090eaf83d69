// Stand-in for the Paper API: looks up the constants of a keyed type by their key.
package org.bukkit;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.attribute.Attribute;
import org.bukkit.potion.PotionEffectType;

public final class Registry<T> {
    public static final Registry<PotionEffectType> EFFECT = new Registry<>(PotionEffectType.class);
    public static final Registry<Attribute> ATTRIBUTE = new Registry<>(Attribute.class);

    private final Class<T> type;
    private Map<NamespacedKey, T> values;

    public Registry(Class<T> type) { this.type = type; }

    public T get(NamespacedKey key) {
        return key == null ? null : values().get(key);
    }

    // The values are the public static constants of the type, keyed by getKey() or else by minecraft:<field name>.
    private synchronized Map<NamespacedKey, T> values() {
        if (values != null) return values;
        values = new HashMap<>();
        for (Field field : type.getFields()) {
            if (!Modifier.isStatic(field.getModifiers()) || !type.isAssignableFrom(field.getType())) continue;
            try {
                T value = type.cast(field.get(null));
                if (value == null) continue;
                NamespacedKey key = value instanceof Keyed keyed ? keyed.getKey() : NamespacedKey.minecraft(field.getName().toLowerCase(Locale.ROOT));
                values.putIfAbsent(key, value);
            } catch (IllegalAccessException ignored) {
                // not a readable constant
            }
        }
        return values;
    }
}
