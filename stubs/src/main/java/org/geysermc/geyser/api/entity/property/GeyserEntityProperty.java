// Stand-in for the Geyser API: a float property registered for a custom entity type.
package org.geysermc.geyser.api.entity.property;

public final class GeyserEntityProperty {
    private final String identifier;

    public GeyserEntityProperty(String identifier) { this.identifier = identifier; }

    public String identifier() { return identifier; }
}
