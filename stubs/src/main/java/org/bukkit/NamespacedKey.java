// Stand-in for the Paper API: a namespace:key pair.
package org.bukkit;

import java.util.Locale;
import java.util.Objects;

import net.kyori.adventure.key.Key;

import org.bukkit.plugin.Plugin;

public final class NamespacedKey implements Key {
    public static final String MINECRAFT = "minecraft";
    private final String namespace;
    private final String key;

    public NamespacedKey(String namespace, String key) {
        // There is no length check here, unlike Paper, which also rejects keys whose full
        // namespace:key text reaches 256 characters.
        if (!validNamespace(namespace) || !validKey(key)) throw new IllegalArgumentException("Invalid key " + namespace + ":" + key);
        this.namespace = namespace;
        this.key = key;
    }

    public NamespacedKey(Plugin plugin, String key) {
        this(plugin.getName().toLowerCase(Locale.ROOT), key);
    }

    public static NamespacedKey minecraft(String key) { return new NamespacedKey(MINECRAFT, key); }

    public static NamespacedKey fromString(String text) {
        // Null or empty input gives null here; Paper throws IllegalArgumentException instead.
        if (text == null || text.isEmpty()) return null;
        int colon = text.indexOf(':');
        if (colon != text.lastIndexOf(':')) return null;
        String namespace = colon < 0 ? MINECRAFT : colon == 0 ? MINECRAFT : text.substring(0, colon);
        String key = colon < 0 ? text : text.substring(colon + 1);
        return validNamespace(namespace) && validKey(key) ? new NamespacedKey(namespace, key) : null;
    }

    private static boolean validNamespace(String text) { return text != null && !text.isEmpty() && text.chars().allMatch(c -> c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '.' || c == '_' || c == '-'); }
    private static boolean validKey(String text) { return text != null && !text.isEmpty() && text.chars().allMatch(c -> c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '.' || c == '_' || c == '-' || c == '/'); }

    public String getNamespace() { return namespace; }
    public String getKey() { return key; }
    @Override public String namespace() { return namespace; }
    @Override public String value() { return key; }
    @Override public String asString() { return namespace + ":" + key; }
    @Override public String toString() { return asString(); }
    @Override public boolean equals(Object other) { return other instanceof NamespacedKey k && k.namespace.equals(namespace) && k.key.equals(key); }
    @Override public int hashCode() { return Objects.hash(namespace, key); }
}
