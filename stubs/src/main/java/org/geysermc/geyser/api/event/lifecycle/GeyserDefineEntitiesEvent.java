// Stand-in for the Geyser API: fired once at startup to register custom entity types.
package org.geysermc.geyser.api.event.lifecycle;

import java.util.Map;

import org.geysermc.geyser.api.entity.custom.CustomEntityDefinition;

public final class GeyserDefineEntitiesEvent {
    private final Map<String, CustomEntityDefinition> definitions;

    public GeyserDefineEntitiesEvent(Map<String, CustomEntityDefinition> definitions) { this.definitions = definitions; }

    public void register(CustomEntityDefinition definition) {
        if (definitions.putIfAbsent(definition.identifier(), definition) != null) throw new IllegalArgumentException("Entity already registered: " + definition.identifier());
    }
}
