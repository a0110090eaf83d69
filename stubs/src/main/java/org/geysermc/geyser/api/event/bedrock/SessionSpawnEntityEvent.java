// Stand-in for the Geyser API: an entity is about to be spawned on one Bedrock client.
package org.geysermc.geyser.api.event.bedrock;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.geysermc.geyser.api.connection.GeyserConnection;
import org.geysermc.geyser.api.entity.definition.GeyserEntityDefinition;
import org.geysermc.geyser.api.entity.type.GeyserEntity;
import org.geysermc.geyser.api.event.connection.ConnectionEvent;

public abstract class SessionSpawnEntityEvent extends ConnectionEvent {
    private GeyserEntityDefinition definition;
    private final List<Consumer<GeyserEntity>> consumers = new ArrayList<>();

    protected SessionSpawnEntityEvent(GeyserConnection connection) { super(connection); }

    public GeyserEntityDefinition definition() { return definition; }
    public void definition(GeyserEntityDefinition definition) { this.definition = definition; }
    public void preSpawnConsumer(Consumer<GeyserEntity> consumer) { consumers.add(consumer); }
    public List<Consumer<GeyserEntity>> preSpawnConsumers() { return consumers; }
}
