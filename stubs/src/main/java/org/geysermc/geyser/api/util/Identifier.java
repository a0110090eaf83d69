// Stand-in for the Geyser API: a namespaced identifier such as "openitems:tx".
package org.geysermc.geyser.api.util;

public final class Identifier {
    private final String value;

    private Identifier(String value) { this.value = value; }

    public static Identifier of(String value) {
        if (value.indexOf(':') < 0) value = "minecraft:" + value;
        return new Identifier(value);
    }

    @Override public boolean equals(Object other) { return other instanceof Identifier id && id.value.equals(value); }
    @Override public int hashCode() { return value.hashCode(); }
    @Override public String toString() { return value; }
}
