// Stand-in for the Geyser API: the entry point the Geyser stand-in plugin sets up when enabled.
package org.geysermc.geyser.api;

import java.nio.file.Path;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.geysermc.event.bus.OwnedEventBus;

public final class GeyserApi {
    private static GeyserApi instance;
    private final Path configDirectory;
    private final OwnedEventBus eventBus;

    public GeyserApi(Path configDirectory, OwnedEventBus eventBus) { this.configDirectory = configDirectory; this.eventBus = eventBus; }

    public static GeyserApi api() {
        if (instance == null) throw new IllegalStateException("Geyser is not enabled");
        return instance;
    }

    /** Host: the Geyser stand-in plugin sets the instance on enable and clears it on disable. */
    public static void set(GeyserApi api) { instance = api; }

    public OwnedEventBus eventBus() { return eventBus; }
    public Path configDirectory() { return configDirectory; }
    public Path packDirectory() { return configDirectory.resolve("packs"); }
    public String supportedJavaVersion() { return "1.21"; }

    public boolean isBedrockPlayer(UUID uuid) {
        var player = Bukkit.getPlayer(uuid);
        return player != null && player.isBedrock();
    }
}
