/*
 * Mirrors item displays whose item model is in the `openitems` namespace as marker armor stands.
 * These carriers are hidden by default and shown only to Bedrock players. Displays enter
 * `candidates` from a scan of all worlds at construction and from add events, and leave on remove
 * events. Each server tick sends every nearby candidate's transform to the transport as a Frame,
 * spawning, moving or clearing its carrier as needed. `visuals` maps a display's UUID to its
 * carrier, and every carrier removal goes through `clear`, so transport state and entity are
 * dropped together.
 */
package dev.openitems;

import com.destroystokyo.paper.event.entity.EntityAddToWorldEvent;
import com.destroystokyo.paper.event.entity.EntityRemoveFromWorldEvent;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.joml.Vector3f;

/// Owns exact same-server Geyser world-item frames, including one-tick activation.
final class BedrockRenderer implements Listener, AutoCloseable {
    private record Visual(ItemDisplay source, ArmorStand carrier, String model) {}
    private final OpenItems plugin; private final BedrockTransport transport; private final JsonObject catalog;
    /**
     * `track` caps `candidates` at 4096 entries and `tick` caps `visuals` at 1024 carriers.
     */
    private final Map<UUID, ItemDisplay> candidates = new LinkedHashMap<>(); private final Map<UUID, Visual> visuals = new LinkedHashMap<>();
    /**
     * `warned` holds models already logged, so each model's failure is logged once. `viewers` is
     * the Bedrock player list from the last refresh.
     */
    private final Set<String> warned = new HashSet<>(); private List<Player> viewers = List.of(); private int ticks; private boolean closed;
    /**
     * Empty when the catalog has no `java_pack_sha1`, in which case `status` reports a mismatch
     * for any non-empty active hash.
     */
    private final String hash;

    /**
     * Loads the installed catalog from the plugin data folder, then builds a GeyserApiBridge on
     * the Geyser plugin's class loader that sends warnings to the plugin logger.
     */
    BedrockRenderer(OpenItems plugin, Plugin geyser) throws Exception { this(plugin, geyser, readCatalog(plugin.getDataFolder().toPath(), plugin.getDataFolder().toPath().resolve("bedrock/installed/bridge-catalog.json"))); }
    private BedrockRenderer(OpenItems plugin, Plugin geyser, JsonObject catalog) throws Exception { this(plugin, new GeyserApiBridge(geyser.getClass().getClassLoader(), catalog, plugin.getLogger()::warning), catalog); }
    /**
     * The catalog is deep-copied, so later changes to the caller's object do not reach this
     * renderer. Displays already in loaded worlds are tracked at once, and `tick` then runs every
     * server tick starting one tick later.
     */
    BedrockRenderer(OpenItems plugin, BedrockTransport transport, JsonObject catalog) { this.plugin = plugin; this.transport = transport; this.catalog = catalog.deepCopy(); this.hash = catalog.has("java_pack_sha1") ? catalog.get("java_pack_sha1").getAsString() : ""; for (World world : Bukkit.getWorlds()) for (ItemDisplay display : world.getEntitiesByClass(ItemDisplay.class)) track(display); Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 1L, 1L); }

    /**
     * A missing file yields a catalog with an empty `models` object, so no model is rendered.
     * Otherwise the file must be at most 4 MiB, have `format_version` 1 and hold at most 4096
     * models. Each model key must pass `ContentIds.location`, its `entity` must equal
     * `BedrockGeometry.entityId` of the key, and every fixed translation, rotation and scale
     * component must lie within ±4096.
     */
    static JsonObject readCatalog(Path folder, Path file) throws Exception { if (!Files.exists(file)) { var empty = new JsonObject(); empty.add("models", new JsonObject()); return empty; } BedrockInstaller.safe(folder, file); if (Files.size(file) > 4 << 20) throw new IllegalArgumentException("Bedrock bridge catalog exceeds 4 MiB"); var catalog = JsonParser.parseString(Files.readString(file)).getAsJsonObject(); if (catalog.get("format_version").getAsInt() != 1 || catalog.getAsJsonObject("models").size() > 4096) throw new IllegalArgumentException("Unsupported/oversized Bedrock bridge catalog"); for (var e : catalog.getAsJsonObject("models").entrySet()) { ContentIds.location(e.getKey()); var model = e.getValue().getAsJsonObject(); if (!model.get("entity").getAsString().equals(BedrockGeometry.entityId(e.getKey()))) throw new IllegalArgumentException("Invalid Bedrock bridge entity identifier"); for (String field : List.of("translation", "rotation", "scale")) for (double value : BedrockGeometry.numbers(model.getAsJsonObject("fixed"), field, new double[3], 3)) if (Math.abs(value) > 4096) throw new IllegalArgumentException("Bedrock fixed transform outside bounds"); } return catalog; }

    /**
     * Tracking is scheduled for the next tick instead of running inside the event, so the display
     * is read after the event has finished.
     */
    @EventHandler public void added(EntityAddToWorldEvent event) { if (event.getEntity() instanceof ItemDisplay display) Bukkit.getScheduler().runTask(plugin, () -> track(display)); }
    @EventHandler public void removed(EntityRemoveFromWorldEvent event) { if (event.getEntity() instanceof ItemDisplay) remove(event.getEntity().getUniqueId()); }
    /**
     * A display is kept only while the renderer is open, the entity is valid, fewer than 4096 are
     * tracked and it has an `openitems` model.
     */
    private void track(ItemDisplay display) { if (!closed && display.isValid() && candidates.size() < 4096 && model(display) != null) candidates.put(display.getUniqueId(), display); }
    /**
     * Returns the full key, such as `openitems:sword`, only for the `openitems` namespace, and
     * null for other namespaces or when no item model is set.
     */
    private String model(ItemDisplay display) { var stack = display.getItemStack(); var meta = stack.getItemMeta(); if (meta == null || !meta.hasItemModel()) return null; org.bukkit.NamespacedKey key = meta.getItemModel(); return key != null && key.getNamespace().equals("openitems") ? key.toString() : null; }

    private void tick() {
        if (closed) return;
        // `ticks` is 1 on the first run, so viewers refresh on that tick and then on ticks 21, 41
        // and so on.
        if (++ticks % 20 == 1) {
            List<Player> next = Bukkit.getOnlinePlayers().stream().filter(plugin::isBedrock).map(p -> (Player) p).toList();
            // For existing carriers, players who just became Bedrock viewers are shown them and
            // players who stopped being viewers lose them. New carriers are shown when spawned.
            for (Visual visual : visuals.values()) for (Player player : Bukkit.getOnlinePlayers()) {
                boolean bedrock = next.contains(player), was = viewers.contains(player);
                if (bedrock && !was) player.showEntity(plugin, visual.carrier());
                else if (!bedrock && was) player.hideEntity(plugin, visual.carrier());
            }
            viewers = next;
        }
        // With no ready transport or no Bedrock viewer, every carrier is cleared but candidates
        // stay, so visuals return once both conditions hold.
        if (!transport.ready() || viewers.isEmpty()) { if (!visuals.isEmpty()) for (UUID id : new ArrayList<>(visuals.keySet())) clear(id); return; }
        // Iterates a copy because `remove` modifies `candidates`.
        for (ItemDisplay display : new ArrayList<>(candidates.values())) {
            UUID id = display.getUniqueId();
            if (!display.isValid()) { remove(id); continue; }
            String model = model(display);
            // `clear` keeps the display as a candidate, so it renders again if its model later
            // becomes supported.
            if (model == null || !transport.supports(model)) { clear(id); continue; }
            // Only the NONE and FIXED item-display transforms are mirrored.
            if (display.getItemDisplayTransform() != ItemDisplay.ItemDisplayTransform.NONE && display.getItemDisplayTransform() != ItemDisplay.ItemDisplayTransform.FIXED) { clear(id); continue; }
            Visual current = visuals.get(id);
            // A changed model or a lost carrier drops the old carrier, and a new one is spawned
            // below.
            if (current != null && (!current.model().equals(model) || !current.carrier().isValid())) { clear(id); current = null; }
            var location = display.getLocation();
            // Squared distances are compared, so 128 blocks becomes 16384.
            boolean near = viewers.stream().anyMatch(p -> p.getWorld().equals(display.getWorld()) && p.getLocation().distanceSquared(location) <= 128 * 128);
            if (!near) { clear(id); continue; }
            try {
                // FIXED displays add the catalog's per-model fixed transform. NONE passes an empty
                // object, so `frame` uses its defaults of zero translation and rotation and unit
                // scale.
                GeyserApiBridge.Frame frame = frame(model, display.getTransformation(), display.getItemDisplayTransform() == ItemDisplay.ItemDisplayTransform.FIXED ? catalog.getAsJsonObject("models").getAsJsonObject(model).getAsJsonObject("fixed") : new JsonObject());
                // The frame is sent from the spawn initializer, before the carrier enters the
                // world. At the 1024-carrier cap the display is skipped this tick and retried on
                // the next. A carrier that is invalid after spawning has its frame withdrawn from
                // the transport.
                if (current == null) { if (visuals.size() >= 1024) continue; var carrier = display.getWorld().spawn(location, ArmorStand.class, s -> { s.setVisibleByDefault(false); s.setVisible(true); s.setMarker(true); s.setGravity(false); s.setPersistent(false); s.setInvulnerable(true); s.setSilent(true); s.setCollidable(false); transport.frame(s.getUniqueId(), frame); }); if (!carrier.isValid()) { transport.remove(carrier.getUniqueId()); continue; } current = new Visual(display, carrier, model); visuals.put(id, current); for (Player player : viewers) player.showEntity(plugin, carrier); }
                // Teleports only when the display has moved.
                if (!current.carrier().getLocation().equals(location)) current.carrier().teleport(location);
                transport.frame(current.carrier().getUniqueId(), frame);
            } catch (RuntimeException error) { clear(id); if (warned.add(model)) plugin.getLogger().log(java.util.logging.Level.WARNING, "Bedrock world visual " + model + ": " + error.getMessage(), error); }
        }
    }

    /**
     * Packs 21 floats in this order: display translation, left rotation, display scale, right
     * rotation, then the fixed translation, rotation and scale. Rotations are converted to degrees
     * and written in z, y, x order. Scale slots 6–8 and 18–20 must lie within ±128, and every
     * other slot within ±4096. For example, a scale of 200 throws, while a translation of 200
     * passes.
     */
    static GeyserApiBridge.Frame frame(String model, org.bukkit.util.Transformation input, JsonObject fixed) {
        double[] t = BedrockGeometry.numbers(fixed, "translation", new double[]{0, 0, 0}, 3), r = BedrockGeometry.numbers(fixed, "rotation", new double[]{0, 0, 0}, 3), s = BedrockGeometry.numbers(fixed, "scale", new double[]{1, 1, 1}, 3);
        var left = input.getLeftRotation().getEulerAnglesZYX(new Vector3f()); var right = input.getRightRotation().getEulerAnglesZYX(new Vector3f()); Vector3f p = input.getTranslation(), scale = input.getScale();
        float[] values = { p.x, p.y, p.z, deg(left.z), deg(left.y), deg(left.x), scale.x, scale.y, scale.z, deg(right.z), deg(right.y), deg(right.x), (float) t[0], (float) t[1], (float) t[2], (float) r[0], (float) r[1], (float) r[2], (float) s[0], (float) s[1], (float) s[2] };
        for (int i = 0; i < values.length; i++) if (!Float.isFinite(values[i]) || Math.abs(values[i]) > (i >= 6 && i <= 8 || i >= 18 ? 128 : 4096)) throw new IllegalArgumentException("display transform exceeds Bedrock bounds");
        return new GeyserApiBridge.Frame(model, values);
    }
    private static float deg(float radians) { return (float) Math.toDegrees(radians); }
    /**
     * Unlike `clear`, this also stops tracking the display.
     */
    private void remove(UUID id) { candidates.remove(id); clear(id); }
    /**
     * Does nothing when the display has no carrier. Otherwise the transport forgets the carrier
     * before the entity is removed.
     */
    private void clear(UUID id) { Visual visual = visuals.remove(id); if (visual != null) { transport.remove(visual.carrier().getUniqueId()); visual.carrier().remove(); } }
    Path configDirectory() throws Exception { return transport.configDirectory(); }
    Path packDirectory() throws Exception { return transport.packDirectory(); }
    /**
     * The last part compares the catalog's pack hash with `activeHash`.
     */
    String status(String activeHash) { return "Same-server world bridge: " + (transport.ready() ? "registered" : "waiting for Geyser startup") + " | " + catalog.getAsJsonObject("models").size() + " model definitions | " + visuals.size() + " carriers | " + (hash.equals(activeHash) ? "installed pack matches" : "export/install + full restart needed"); }
    /**
     * Setting `closed` first makes later `tick` and `track` calls return without doing anything.
     */
    @Override public void close() { closed = true; for (UUID id : new ArrayList<>(visuals.keySet())) clear(id); candidates.clear(); transport.close(); }
}
