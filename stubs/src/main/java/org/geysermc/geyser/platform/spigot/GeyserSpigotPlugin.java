// Stand-in for the Geyser-Spigot plugin: loaded as "Geyser-Spigot"; fires the Geyser events for Bedrock players' sessions.
package org.geysermc.geyser.platform.spigot;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.geysermc.event.bus.OwnedEventBus;
import org.geysermc.geyser.api.GeyserApi;
import org.geysermc.geyser.api.connection.GeyserConnection;
import org.geysermc.geyser.api.entity.custom.CustomEntityDefinition;
import org.geysermc.geyser.api.entity.property.GeyserEntityProperty;
import org.geysermc.geyser.api.entity.type.GeyserEntity;
import org.geysermc.geyser.api.event.bedrock.SessionDisconnectEvent;
import org.geysermc.geyser.api.event.java.ServerSpawnEntityEvent;
import org.geysermc.geyser.api.event.lifecycle.GeyserDefineEntitiesEvent;
import org.geysermc.geyser.api.event.lifecycle.GeyserDefineEntityPropertiesEvent;

public final class GeyserSpigotPlugin extends JavaPlugin implements Listener {
    private final OwnedEventBus bus = new OwnedEventBus();
    private final Map<String, CustomEntityDefinition> definitions = new LinkedHashMap<>();
    private final Map<String, List<GeyserEntityProperty>> properties = new LinkedHashMap<>();
    private final Map<UUID, GeyserConnection> connections = new HashMap<>();
    /** Per Bedrock player: the entities its client has, with the GeyserEntity of those a spawn event customised. */
    private final Map<UUID, Map<UUID, GeyserEntity>> spawned = new HashMap<>();
    private boolean started;

    @Override public void onEnable() {
        Path folder = getDataFolder().toPath();
        try {
            Files.createDirectories(folder.resolve("packs"));
            Path config = folder.resolve("config.yml");
            if (!Files.exists(config)) Files.writeString(config, "# Geyser stand-in configuration\nconfig-version: 4\nadd-non-bedrock-items: false\n");
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
        GeyserApi.set(new GeyserApi(folder, bus));
        Bukkit.getPluginManager().registerEvents(this, this);
        Bukkit.getScheduler().runTaskTimer(this, this::tick, 1, 1);
    }

    @Override public void onDisable() {
        for (UUID id : new ArrayList<>(connections.keySet())) disconnect(id);
        GeyserApi.set(null);
    }

    @EventHandler public void quit(PlayerQuitEvent event) { disconnect(event.getPlayer().getUniqueId()); }

    // The first tick comes after every plugin is enabled: Geyser starts and asks for custom entities.
    // Then, every tick, each Bedrock client is sent the entities it can newly see.
    private void tick() {
        if (!started) {
            started = true;
            bus.fire(new GeyserDefineEntitiesEvent(definitions));
            bus.fire(new GeyserDefineEntityPropertiesEvent(definitions.keySet(), properties));
            int count = properties.values().stream().mapToInt(List::size).sum();
            getLogger().info("Registered " + definitions.size() + " custom entities with " + count + " properties");
        }
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (!player.isBedrock()) continue;
            var connection = connections.computeIfAbsent(player.getUniqueId(), id -> new GeyserConnection());
            var known = spawned.computeIfAbsent(player.getUniqueId(), id -> new HashMap<>());
            Map<UUID, Entity> visible = new HashMap<>();
            // Every valid entity in the player's world that the player can see counts here,
            // however far away; a server only sends entities within its tracking range.
            for (Entity entity : player.getWorld().getEntities()) if (entity != player && entity.isValid() && player.canSee(entity)) visible.put(entity.getUniqueId(), entity);
            known.entrySet().removeIf(entry -> {
                if (visible.containsKey(entry.getKey())) return false;
                if (entry.getValue() != null) entry.getValue().despawn();
                return true;
            });
            for (Entity entity : visible.values()) if (!known.containsKey(entity.getUniqueId())) known.put(entity.getUniqueId(), spawn(connection, player, entity));
        }
    }

    private GeyserEntity spawn(GeyserConnection connection, Player player, Entity entity) {
        var event = new ServerSpawnEntityEvent(connection, entity.getUniqueId());
        bus.fire(event);
        if (event.definition() == null && event.preSpawnConsumers().isEmpty()) return null;
        String type = event.definition() != null ? event.definition().identifier() : "minecraft:" + entity.getType().name().toLowerCase(Locale.ROOT);
        var created = new GeyserEntity(player.getName(), entity.getUniqueId(), type);
        event.preSpawnConsumers().forEach(consumer -> consumer.accept(created));
        created.spawn();
        return created;
    }

    private void disconnect(UUID player) {
        var connection = connections.remove(player);
        spawned.remove(player);
        if (connection != null) bus.fire(new SessionDisconnectEvent(connection));
    }
}
