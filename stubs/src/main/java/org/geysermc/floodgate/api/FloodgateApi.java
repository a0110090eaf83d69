// Stand-in for the Floodgate API: tells whether a player joined from a Bedrock client.
package org.geysermc.floodgate.api;

import java.util.UUID;

import org.bukkit.Bukkit;

public final class FloodgateApi {
    private static final FloodgateApi INSTANCE = new FloodgateApi();

    private FloodgateApi() {}

    public static FloodgateApi getInstance() { return INSTANCE; }

    public boolean isFloodgatePlayer(UUID uuid) {
        var player = Bukkit.getPlayer(uuid);
        return player != null && player.isBedrock();
    }
}
