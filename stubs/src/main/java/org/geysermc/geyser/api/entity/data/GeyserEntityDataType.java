// Stand-in for the Geyser API: an entity data field a GeyserEntity can override.
package org.geysermc.geyser.api.entity.data;

public final class GeyserEntityDataType {
    private final String name;

    GeyserEntityDataType(String name) { this.name = name; }

    @Override public String toString() { return name; }
}
