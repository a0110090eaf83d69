// Stand-in for the Geyser API: the Java server spawned an entity that a Bedrock client sees.
package org.geysermc.geyser.api.event.java;

import java.util.UUID;

import org.geysermc.geyser.api.connection.GeyserConnection;
import org.geysermc.geyser.api.event.bedrock.SessionSpawnEntityEvent;

public final class ServerSpawnEntityEvent extends SessionSpawnEntityEvent {
    private final UUID uuid;

    public ServerSpawnEntityEvent(GeyserConnection connection, UUID uuid) { super(connection); this.uuid = uuid; }

    public UUID uuid() { return uuid; }
}
