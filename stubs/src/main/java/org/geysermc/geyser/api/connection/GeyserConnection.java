// Stand-in for the Geyser API: the session of one Bedrock player.
package org.geysermc.geyser.api.connection;

import java.util.UUID;

public final class GeyserConnection {
    private final UUID uuid;
    private final String name;

    public GeyserConnection(UUID uuid, String name) { this.uuid = uuid; this.name = name; }

    public UUID javaUuid() { return uuid; }
    public String name() { return name; }
}
