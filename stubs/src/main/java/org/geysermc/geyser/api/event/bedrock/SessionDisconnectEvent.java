// Stand-in for the Geyser API: a Bedrock session ended.
package org.geysermc.geyser.api.event.bedrock;

import org.geysermc.geyser.api.connection.GeyserConnection;
import org.geysermc.geyser.api.event.connection.ConnectionEvent;

public final class SessionDisconnectEvent extends ConnectionEvent {
    public SessionDisconnectEvent(GeyserConnection connection) { super(connection); }
}
