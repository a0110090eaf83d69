/*
 * Exposes Geyser's extension API to the plugin entirely through reflection against a supplied
 * class loader, resolving each type by name under one package prefix and caching classes and
 * methods. The constructor looks up the API, its event bus and an owner registrar, then subscribes
 * four handlers. The define and properties events give each catalog model a custom entity
 * definition and a set of float properties, after which the bridge reports ready. Spawn events for
 * carriers that already have a frame swap in that definition and bind the Bedrock entity per
 * connection, and frame() pushes changed values to every bound entity. The frames and bound maps
 * are shared between transport callers and event threads, and close() stops all of it.
 */
package dev.openitems;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

final class GeyserApiBridge implements BedrockTransport {
    private static final String API = "org.geysermc.geyser.api.";
    /**
     * The catalog is deep-copied so later edits by the caller cannot change it. Definitions and
     * property handles are keyed by catalog model key, frames holds the latest frame per carrier
     * UUID, and bound holds one binding per connection for each carrier.
     */
    private final ClassLoader loader; private final Object api, bus, owner; private final Consumer<String> warning; private final Map<String, Class<?>> classes = new ConcurrentHashMap<>(); private final Map<String, Method> methods = new ConcurrentHashMap<>(); private final Map<String, Object> definitions = new ConcurrentHashMap<>(); private final Map<String, Object[]> properties = new ConcurrentHashMap<>(); private final ConcurrentMap<UUID, Frame> frames = new ConcurrentHashMap<>(); private final ConcurrentMap<UUID, CopyOnWriteArrayList<Bound>> bound = new ConcurrentHashMap<>(); private final JsonObject catalog; private volatile boolean ready, closed;
    private record Bound(Object connection, Object entity, Object[] properties) {}
    GeyserApiBridge(ClassLoader loader, JsonObject catalog, Consumer<String> warning) throws ReflectiveOperationException {
        // The API instance must exist before its event bus is fetched, and the registrar wraps
        // this bridge so close() can unregister every subscription at once.
        this.loader = loader; this.catalog = catalog.deepCopy(); this.warning = warning; api = call("GeyserApi", "api", null); bus = call("GeyserApi", "eventBus", api); owner = call("event.EventRegistrar", "of", null, new Class<?>[]{Object.class}, this);
        // If any subscription fails, close() unregisters the ones already made before the
        // exception is rethrown.
        try { subscribe("event.lifecycle.GeyserDefineEntitiesEvent", this::define); subscribe("event.lifecycle.GeyserDefineEntityPropertiesEvent", this::properties); subscribe("event.java.ServerSpawnEntityEvent", this::spawn); subscribe("event.bedrock.SessionDisconnectEvent", this::disconnect); } catch (ReflectiveOperationException exception) { close(); throw exception; }
    }
    private Class<?> type(String name) throws ClassNotFoundException { var result = classes.get(name); if (result != null) return result; result = Class.forName(API + name, true, loader); classes.put(name, result); return result; }
    private Object call(String type, String name, Object target) throws ReflectiveOperationException { return call(type, name, target, new Class<?>[0]); }
    /**
     * The cache key includes the parameter types, so overloads are stored apart, e.g.
     * "util.Identifier#of[class java.lang.String]". getMethod finds only public methods, inherited
     * ones included.
     */
    private Object call(String type, String name, Object target, Class<?>[] parameters, Object... arguments) throws ReflectiveOperationException { var key = type + "#" + name + Arrays.toString(parameters); Method method = methods.get(key); if (method == null) { method = type(type).getMethod(name, parameters); methods.put(key, method); } return method.invoke(target, arguments); }
    private Object identifier(String value) throws ReflectiveOperationException { return call("util.Identifier", "of", null, new Class<?>[]{String.class}, value); }
    /**
     * The wrapper drops events once closed and turns runtime failures, including the
     * IllegalStateException the handlers throw, into a warning naming the root cause.
     */
    private void subscribe(String name, Consumer<Object> handler) throws ReflectiveOperationException { Class<?> owned = Class.forName("org.geysermc.event.bus.OwnedEventBus", true, loader); Method subscribe = owned.getMethod("subscribe", Object.class, Class.class, Consumer.class); subscribe.invoke(bus, owner, type(name), (Consumer<Object>) event -> { if (closed) return; try { handler.accept(event); } catch (RuntimeException problem) { warning.accept("Geyser bridge event failed: " + root(problem)); } }); }
    /**
     * Clears earlier definitions and handles and drops ready, so a repeated define event rebuilds
     * from scratch. Every "models" entry must hold an "entity" string, or a runtime exception ends
     * the pass and is reported as a warning.
     */
    private void define(Object event) { try { definitions.clear(); properties.clear(); ready = false; for (Map.Entry<String, JsonElement> entry : catalog.getAsJsonObject("models").entrySet()) { var id = entry.getValue().getAsJsonObject().get("entity").getAsString(); var definition = call("entity.custom.CustomEntityDefinition", "of", null, new Class<?>[]{String.class}, id); call("event.lifecycle.GeyserDefineEntitiesEvent", "register", event, new Class<?>[]{type("entity.custom.CustomEntityDefinition")}, definition); definitions.put(entry.getKey(), definition); } } catch (ReflectiveOperationException problem) { throw new IllegalStateException(problem); } }
    /**
     * Registers one float property per BedrockGeometry.PROPERTIES name, in that order and under
     * the "openitems:" namespace, so handle i matches value i in each frame. Names starting with
     * "s" or "fs" are scales with range -128 to 128 and default 1, and the rest get -4096 to 4096
     * with default 0. ready becomes true only after every model succeeds.
     */
    private void properties(Object event) { try { for (var entry : definitions.entrySet()) { var id = catalog.getAsJsonObject("models").getAsJsonObject(entry.getKey()).get("entity").getAsString(); var handles = new Object[BedrockGeometry.PROPERTIES.size()]; for (var i = 0; i < handles.length; i++) { var property = BedrockGeometry.PROPERTIES.get(i); var scale = property.charAt(0) == 's' || property.startsWith("fs"); float minimum = scale ? -128F : -4096F, maximum = scale ? 128F : 4096F; handles[i] = call("event.lifecycle.GeyserDefineEntityPropertiesEvent", "registerFloatProperty", event, new Class<?>[]{type("util.Identifier"), type("util.Identifier"), float.class, float.class, Float.class}, identifier(id), identifier("openitems:" + property), minimum, maximum, scale ? 1F : 0F); } properties.put(entry.getKey(), handles); } ready = true; } catch (ReflectiveOperationException problem) { throw new IllegalStateException(problem); } }
    /**
     * Only UUIDs with a stored frame are touched. The pre-spawn consumer zeroes width, height and
     * vertical offset, then replaces any earlier binding for the same connection. It then rereads
     * the frame, because remove() or close() may have run in the meantime. If the frame is gone
     * the carrier's bindings are dropped, otherwise the current values are pushed at once.
     */
    private void spawn(Object event) { try { var uuid = (UUID) call("event.java.ServerSpawnEntityEvent", "uuid", event); var frame = frames.get(uuid); if (frame == null) return; var definition = definitions.get(frame.model()); call("event.bedrock.SessionSpawnEntityEvent", "definition", event, new Class<?>[]{type("entity.definition.GeyserEntityDefinition")}, definition); if (definition == null) return; var connection = call("event.connection.ConnectionEvent", "connection", event); var handles = properties.get(frame.model()); Consumer<Object> configure = entity -> { if (closed || !frames.containsKey(uuid)) return; try { var dataTypes = type("entity.data.GeyserEntityDataTypes"); for (var dataName : List.of("WIDTH", "HEIGHT", "VERTICAL_OFFSET")) call("entity.type.GeyserEntity", "override", entity, new Class<?>[]{type("entity.data.GeyserEntityDataType"), Object.class}, dataTypes.getField(dataName).get(null), 0F); var binding = new Bound(connection, entity, handles); var list = bound.computeIfAbsent(uuid, key -> new CopyOnWriteArrayList<>()); list.removeIf(value -> value.connection() == connection); list.add(binding); var latest = frames.get(uuid); if (latest == null || closed) bound.remove(uuid); else update(binding, latest); } catch (ReflectiveOperationException problem) { warning.accept("Cannot initialize Bedrock carrier: " + root(problem)); } }; call("event.bedrock.SessionSpawnEntityEvent", "preSpawnConsumer", event, new Class<?>[]{Consumer.class}, configure); } catch (ReflectiveOperationException problem) { throw new IllegalStateException(problem); } }
    /**
     * Frame.values() returns a copy, so the batch sends one consistent snapshot. Value i goes to
     * handle i.
     */
    private void update(Bound target, Frame frame) { try { float[] values = frame.values(); Consumer<Object> updater = batch -> { try { for (int i = 0; i < values.length; i++) call("entity.property.BatchPropertyUpdater", "update", batch, new Class<?>[]{type("entity.property.GeyserEntityProperty"), Object.class}, target.properties()[i], values[i]); } catch (ReflectiveOperationException problem) { throw new IllegalStateException(problem); } }; call("entity.type.GeyserEntity", "updatePropertiesBatched", target.entity(), new Class<?>[]{Consumer.class, boolean.class}, updater, false); } catch (ReflectiveOperationException problem) { warning.accept("Cannot update Bedrock carrier: " + root(problem)); } }
    /**
     * Removes this connection's bindings from every carrier. The lists stay in the map even when
     * they become empty.
     */
    private void disconnect(Object event) { try { var connection = call("event.connection.ConnectionEvent", "connection", event); bound.values().forEach(list -> list.removeIf(value -> value.connection() == connection)); } catch (ReflectiveOperationException problem) { throw new IllegalStateException(problem); } }
    /**
     * Values are sent only for a carrier's first frame or when they differ by Arrays.equals, so
     * repeating the same values sends nothing. Carriers with no bindings just store the frame for
     * the spawn handler to apply later.
     */
    @Override public void frame(UUID carrier, Frame frame) { var previous = frames.put(carrier, frame); if (previous == null || !Arrays.equals(previous.values(), frame.values())) for (var target : bound.getOrDefault(carrier, new CopyOnWriteArrayList<>())) update(target, frame); }
    /**
     * With its frame gone, any pending pre-spawn consumer for this carrier returns without
     * binding.
     */
    @Override public void remove(UUID carrier) { frames.remove(carrier); bound.remove(carrier); }
    @Override public boolean ready() { return ready && !closed; }
    /**
     * A model is supported only after its property handles were registered.
     */
    @Override public boolean supports(String model) { return ready() && properties.containsKey(model); }
    @Override public Path configDirectory() throws ReflectiveOperationException { return (Path) call("GeyserApi", "configDirectory", api); }
    @Override public Path packDirectory() throws ReflectiveOperationException { return (Path) call("GeyserApi", "packDirectory", api); }
    String supportedJava() throws ReflectiveOperationException { return String.valueOf(call("GeyserApi", "supportedJavaVersion", api)); }
    /**
     * closed is set first so handlers and pending consumers ignore everything after this point. An
     * unregister failure is only reported as a warning.
     */
    @Override public void close() { closed = true; ready = false; frames.clear(); bound.clear(); try { Class<?> owned = Class.forName("org.geysermc.event.bus.OwnedEventBus", true, loader); Method cleanup = owned.getMethod("unregisterAll", Object.class); cleanup.invoke(bus, owner); } catch (ReflectiveOperationException problem) { warning.accept("Cannot unregister Geyser bridge: " + root(problem)); } }
    /**
     * Follows the cause chain to the deepest throwable. For example, an InvocationTargetException
     * wrapping IllegalArgumentException("bad") gives "IllegalArgumentException: bad".
     */
    static String root(Throwable value) { var current = value; while (current.getCause() != null) current = current.getCause(); return current.getClass().getSimpleName() + ": " + current.getMessage(); }
    /**
     * Copies the array both when built and when read, so no caller can change stored values or the
     * snapshot another caller holds.
     */
    record Frame(String model, float[] values) { Frame { values = values.clone(); } @Override public float[] values() { return values.clone(); } }
}
