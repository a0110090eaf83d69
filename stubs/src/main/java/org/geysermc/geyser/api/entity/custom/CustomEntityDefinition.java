// Stand-in for the Geyser API: a custom Bedrock entity type, registered in GeyserDefineEntitiesEvent.
package org.geysermc.geyser.api.entity.custom;

import org.geysermc.geyser.api.entity.definition.GeyserEntityDefinition;

public final class CustomEntityDefinition extends GeyserEntityDefinition {
    private CustomEntityDefinition(String identifier) { super(identifier); }

    public static CustomEntityDefinition of(String identifier) { return new CustomEntityDefinition(identifier); }
}
