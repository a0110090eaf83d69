// Stand-in for the Geyser API: fired once at startup to register properties of custom entity types.
package org.geysermc.geyser.api.event.lifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.geysermc.geyser.api.entity.property.GeyserEntityProperty;
import org.geysermc.geyser.api.util.Identifier;

public final class GeyserDefineEntityPropertiesEvent {
    private final Set<String> entities;
    private final Map<String, List<GeyserEntityProperty>> properties;

    public GeyserDefineEntityPropertiesEvent(Set<String> entities, Map<String, List<GeyserEntityProperty>> properties) { this.entities = entities; this.properties = properties; }

    public GeyserEntityProperty registerFloatProperty(Identifier entity, Identifier name, float minimum, float maximum, Float defaultValue) {
        if (!entities.contains(entity.toString())) throw new IllegalArgumentException("Unknown entity type: " + entity);
        if (minimum > maximum || defaultValue != null && (defaultValue < minimum || defaultValue > maximum)) throw new IllegalArgumentException("Bad range for " + name);
        var property = new GeyserEntityProperty(name.toString());
        properties.computeIfAbsent(entity.toString(), key -> new ArrayList<>()).add(property);
        return property;
    }
}
