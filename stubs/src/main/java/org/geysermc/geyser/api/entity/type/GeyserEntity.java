// Stand-in for the Geyser API: an entity as one Bedrock client has it; prints what that client is sent.
package org.geysermc.geyser.api.entity.type;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.geysermc.geyser.api.entity.data.GeyserEntityDataType;
import org.geysermc.geyser.api.entity.property.BatchPropertyUpdater;
import org.geysermc.geyser.api.entity.property.GeyserEntityProperty;

import standin.Client;

public final class GeyserEntity {
    private final String viewer, identifier;
    private final UUID uuid;
    private final Map<GeyserEntityDataType, Object> overrides = new LinkedHashMap<>();
    private final Map<GeyserEntityProperty, Object> pending = new LinkedHashMap<>();
    private boolean spawned, removed;

    public GeyserEntity(String viewer, UUID uuid, String identifier) { this.viewer = viewer; this.uuid = uuid; this.identifier = identifier; }

    public void override(GeyserEntityDataType type, Object value) {
        if (removed) return;
        overrides.put(type, value);
        if (spawned) Client.show(viewer, "bedrock", "data " + uuid + " " + type + "=" + value);
    }

    public void updatePropertiesBatched(Consumer<BatchPropertyUpdater> consumer, boolean immediate) {
        if (removed) return;
        var batch = new BatchPropertyUpdater();
        consumer.accept(batch);
        pending.putAll(batch.values());
        if (spawned) sendProperties();
    }

    /** Sends the spawn with its data overrides, then the properties set before it. */
    public void spawn() {
        var line = new StringBuilder("spawn " + identifier + " " + uuid);
        overrides.forEach((type, value) -> line.append(' ').append(type).append('=').append(value));
        Client.show(viewer, "bedrock", line.toString());
        spawned = true;
        if (!pending.isEmpty()) sendProperties();
    }

    /** The client no longer has the entity; later updates go nowhere. */
    public void despawn() {
        if (spawned) Client.show(viewer, "bedrock", "remove " + uuid);
        removed = true;
    }

    private void sendProperties() {
        var line = new StringBuilder("properties " + uuid);
        pending.forEach((property, value) -> line.append(' ').append(property.identifier()).append('=').append(value));
        pending.clear();
        Client.show(viewer, "bedrock", line.toString());
    }
}
