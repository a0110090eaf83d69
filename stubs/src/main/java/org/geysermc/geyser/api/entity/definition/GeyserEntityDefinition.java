// Stand-in for the Geyser API: the Bedrock entity type an entity is shown as.
package org.geysermc.geyser.api.entity.definition;

public class GeyserEntityDefinition {
    private final String identifier;

    protected GeyserEntityDefinition(String identifier) { this.identifier = identifier; }

    public String identifier() { return identifier; }
}
