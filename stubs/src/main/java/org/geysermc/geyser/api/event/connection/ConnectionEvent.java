// Stand-in for the Geyser API: an event about one Bedrock session.
package org.geysermc.geyser.api.event.connection;

import org.geysermc.geyser.api.connection.GeyserConnection;

public abstract class ConnectionEvent {
    private final GeyserConnection connection;

    protected ConnectionEvent(GeyserConnection connection) { this.connection = connection; }

    public GeyserConnection connection() { return connection; }
}
