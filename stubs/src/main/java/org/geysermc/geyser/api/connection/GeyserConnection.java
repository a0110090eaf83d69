// Stand-in for the Geyser API: the session of one Bedrock player (events name it; the bridge compares it by identity).
package org.geysermc.geyser.api.connection;

public final class GeyserConnection {
}
