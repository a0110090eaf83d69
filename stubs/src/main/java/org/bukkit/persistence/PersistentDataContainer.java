// Stand-in for the Paper API: values stored by key and type.
package org.bukkit.persistence;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.bukkit.NamespacedKey;

public final class PersistentDataContainer {
    private record Entry(PersistentDataType<?, ?> type, Object value) {}

    private final Map<NamespacedKey, Entry> values = new LinkedHashMap<>();

    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        // A null value throws NullPointerException here. Bukkit's container rejects it with
        // IllegalArgumentException.
        Objects.requireNonNull(value, "value");
        values.put(key, new Entry(type, value instanceof byte[] bytes ? bytes.clone() : value));
    }

    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Entry entry = values.get(key);
        if (entry == null) return null;
        // Types match here only when they are the same PersistentDataType object. Bukkit checks
        // the stored primitive type instead.
        if (entry.type() != type) throw new IllegalArgumentException("The value at " + key + " is not of the requested type");
        Object value = entry.value();
        return type.getComplexType().cast(value instanceof byte[] bytes ? bytes.clone() : value);
    }

    public boolean has(NamespacedKey key) { return values.containsKey(key); }

    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        Entry entry = values.get(key);
        return entry != null && entry.type() == type;
    }

    public void remove(NamespacedKey key) { values.remove(key); }

    public Set<NamespacedKey> getKeys() { return Set.copyOf(values.keySet()); }

    public boolean isEmpty() { return values.isEmpty(); }

    public void copyTo(PersistentDataContainer other, boolean replace) {
        values.forEach((key, entry) -> { if (replace || !other.values.containsKey(key)) other.values.put(key, entry); });
    }

    @Override public boolean equals(Object other) {
        if (!(other instanceof PersistentDataContainer that) || that.values.size() != values.size()) return false;
        for (var entry : values.entrySet()) {
            Entry mine = entry.getValue(), theirs = that.values.get(entry.getKey());
            if (theirs == null || mine.type() != theirs.type() || !Objects.deepEquals(mine.value(), theirs.value())) return false;
        }
        return true;
    }

    @Override public int hashCode() { return values.keySet().hashCode(); }
}
