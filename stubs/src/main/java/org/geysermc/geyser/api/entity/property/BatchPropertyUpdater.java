// Stand-in for the Geyser API: collects property values to send to the client in one batch.
package org.geysermc.geyser.api.entity.property;

import java.util.LinkedHashMap;
import java.util.Map;

public final class BatchPropertyUpdater {
    private final Map<GeyserEntityProperty, Object> values = new LinkedHashMap<>();

    public void update(GeyserEntityProperty property, Object value) { values.put(property, value); }

    public Map<GeyserEntityProperty, Object> values() { return values; }
}
