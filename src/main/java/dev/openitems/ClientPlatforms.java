/*
 * Builds reflective Bedrock-player checks from the `floodgate` and `Geyser-Spigot` plugins, but
 * only for those that are present and enabled. Each plugin's API class is loaded through that
 * plugin's own class loader. A player counts as Bedrock when any detector answers true. Setup
 * failures log only the error's simple class name, and a detection failure during a lookup is
 * warned about once for the life of the instance.
 */
package dev.openitems;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.bukkit.entity.Player;

/// Defensively discovers optional Bedrock integrations without exposing upstream cause chains.
final class ClientPlatforms {
    /**
     * `reported` makes sure the detection-failure warning is sent at most once.
     */
    private final List<Detector> detectors; private final Consumer<String> warning; private final AtomicBoolean reported = new AtomicBoolean();
    /**
     * The detector list is copied, so later changes to the caller's list have no effect.
     */
    ClientPlatforms(List<Detector> detectors, Consumer<String> warning) { this.detectors = List.copyOf(detectors); this.warning = warning; }

    static ClientPlatforms discover(OpenItems plugin) {
        var detectors = new ArrayList<Detector>();
        for (String name : List.of("floodgate", "Geyser-Spigot")) {
            var integration = plugin.getServer().getPluginManager().getPlugin(name);
            if (integration == null || !integration.isEnabled()) continue;
            try {
                String type = name.equals("floodgate") ? "org.geysermc.floodgate.api.FloodgateApi" : "org.geysermc.geyser.api.GeyserApi";
                // Resolving the class through the integration's class loader reaches its API even
                // though this plugin does not link against it.
                var api = Class.forName(type, true, integration.getClass().getClassLoader());
                Object instance = api.getMethod(name.equals("floodgate") ? "getInstance" : "api").invoke(null);
                var check = api.getMethod(name.equals("floodgate") ? "isFloodgatePlayer" : "isBedrockPlayer", UUID.class);
                // `Boolean.TRUE.equals` counts a null or non-Boolean result as not Bedrock.
                detectors.add(id -> Boolean.TRUE.equals(check.invoke(instance, id)));
            } catch (ReflectiveOperationException | LinkageError error) {
                // Only the exception's simple class name is logged, and the other integration is
                // still tried.
                plugin.getLogger().warning("Cannot initialize " + name + " client detection: " + error.getClass().getSimpleName());
            }
        }
        return new ClientPlatforms(detectors, plugin.getLogger()::warning);
    }

    boolean isBedrock(Player player) { return isBedrock(player.getUniqueId()); }
    boolean isBedrock(UUID id) {
        // The first detector that answers true decides the result. A detector that throws is
        // skipped, so later detectors still get a turn.
        for (var detector : detectors) try { if (detector.isBedrock(id)) return true; }
        catch (ReflectiveOperationException | LinkageError error) { if (reported.compareAndSet(false, true)) warning.accept("Bedrock client detection failed; verify installed Geyser/Floodgate APIs: " + error.getClass().getSimpleName()); }
        return false;
    }
    /**
     * False when neither integration could be set up.
     */
    boolean available() { return !detectors.isEmpty(); }

    interface Detector { boolean isBedrock(UUID id) throws ReflectiveOperationException; }
}
