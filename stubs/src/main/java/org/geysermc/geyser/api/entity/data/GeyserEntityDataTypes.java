// Stand-in for the Geyser API: the entity data fields the plugin overrides.
package org.geysermc.geyser.api.entity.data;

public final class GeyserEntityDataTypes {
    public static final GeyserEntityDataType WIDTH = new GeyserEntityDataType("width");
    public static final GeyserEntityDataType HEIGHT = new GeyserEntityDataType("height");
    public static final GeyserEntityDataType VERTICAL_OFFSET = new GeyserEntityDataType("vertical_offset");

    private GeyserEntityDataTypes() {}
}
