package dev.openitems;

import static dev.openitems.TestServer.await;
import static dev.openitems.TestServer.data;
import static dev.openitems.TestServer.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.openitems.event.ContentActionEvent;
import dev.openitems.event.ContentReloadEvent;
import dev.openitems.event.FurniturePlaceEvent;
import dev.openitems.event.FurnitureRemoveEvent;

import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;

/** Another plugin's view: a listener on the OpenItems events and calls to its public methods. */
class ApiTest {
    private static final String P = "Api36";

    /** Records the events and cancels the cancellable ones while {@code cancel} is set. */
    public static final class Spy implements Listener {
        final List<Event> seen = new CopyOnWriteArrayList<>();
        volatile boolean cancel;

        private void see(Event event) {
            seen.add(event);
            if (event instanceof Cancellable cancellable) cancellable.setCancelled(cancel);
        }

        @EventHandler public void reload(ContentReloadEvent e) { see(e); }
        @EventHandler public void action(ContentActionEvent e) { see(e); }
        @EventHandler public void place(FurniturePlaceEvent e) { see(e); }
        @EventHandler public void remove(FurnitureRemoveEvent e) { see(e); }

        <T extends Event> T last(Class<T> type) {
            for (int i = seen.size() - 1; i >= 0; i--) if (type.isInstance(seen.get(i))) return type.cast(seen.get(i));
            throw new AssertionError("No " + type.getSimpleName() + " in " + seen);
        }
    }

    private static OpenItems plugin() {
        TestServer.get();
        return (OpenItems) Bukkit.getPluginManager().getPlugin("OpenItems");
    }

    private static Spy spy() {
        Spy spy = new Spy();
        OpenItems plugin = plugin();
        Bukkit.getPluginManager().registerEvents(spy, plugin);
        return spy;
    }

    @Test void reloadEventAndPublicMethods() throws Exception {
        Spy spy = spy();
        run("oi reload");
        await("OpenItems: Loaded ");
        ContentReloadEvent reload = spy.last(ContentReloadEvent.class);
        assertTrue(reload.getItemIds().contains("ruby") && reload.getModelIds().contains("rune_bot"));
        assertEquals(Files.readString(data().resolve("generated/resource-pack.sha1")).trim(), reload.getPackHash());

        OpenItems api = plugin();
        Player player = TestServer.player(P);
        assertEquals("ruby", api.items().identify(api.items().get("ruby").orElseThrow().create(1)));
        assertTrue(api.models().modelIds().contains("cart"));
        assertFalse(api.isBuilding());
        assertFalse(api.isBedrock(player));
        assertTrue(api.allowed(player, "reload"));
        run("join Guest36");
        assertFalse(api.allowed(TestServer.player("Guest36"), "reload"));
        run("join Phone36 bedrock");
        assertTrue(api.isBedrock(TestServer.get().player("Phone36")));

        onMain(() -> api.openScreen(player, "workshop"));
        assertTrue(await("[" + P + "] inventory: ").contains("Ruby Workshop"));
        run("close " + P);
        onMain(() -> api.showDialog(player, "profile"));
        assertTrue(await("[" + P + "] dialog: ").contains("Ruby Profile"));
        onMain(() -> api.playSound(player, "chime"));
        assertTrue(await("[" + P + "] sound: ").contains("block.note_block.chime"));
        onMain(() -> api.showHud(player, "status"));
        assertTrue(await("[" + P + "] actionbar: ").contains(P));
        run("as " + P + " oi hud clear");
    }

    @Test void contentActionsCanBeCancelled() {
        Spy spy = spy();
        TestServer.player(P);
        spy.cancel = true;
        try {
            run("as " + P + " oi vehicle cart");
            await("Vehicle spawn was cancelled");
            assertEquals(ContentActionEvent.Action.VEHICLE_SPAWN, spy.last(ContentActionEvent.class).getAction());
            run("as " + P + " oi model rune_bot");
            await("Model binding was cancelled");
            assertEquals("rune_bot", spy.last(ContentActionEvent.class).getContentId());
            run("as " + P + " emote wave");
            await("Emote was cancelled");
            assertEquals(ContentActionEvent.Action.EMOTE_START, spy.last(ContentActionEvent.class).getAction());
            Player rider = TestServer.player("Rider36");
            rider.teleport(new Location(rider.getWorld(), -40.5, 65, 40.5));
            spy.cancel = false;
            run("as Rider36 oi vehicle cart");
            assertEquals(ContentActionEvent.Action.MODEL_BIND, spy.last(ContentActionEvent.class).getAction());
            spy.cancel = true;
            run("look Rider36 -40.5 65.5 41");
            run("use Rider36");
            assertEquals(ContentActionEvent.Action.VEHICLE_MOUNT, spy.last(ContentActionEvent.class).getAction());
            assertFalse(rider.isInsideVehicle(), "a cancelled mount leaves the player on foot");
        } finally {
            spy.cancel = false;
            run("as Rider36 oi despawn");
        }
    }

    @Test void furnitureEventsStopPlacingAndRemoving() {
        Spy spy = spy();
        Player player = TestServer.player(P);
        player.teleport(new Location(player.getWorld(), 40.5, 65, 40.5));
        run("oi give " + P + " ruby_stool 2");
        run("slot " + P + " 0");
        run("look " + P + " 40.5 64.5 42.5");
        spy.cancel = true;
        run("use " + P);
        assertEquals("ruby_stool", spy.last(FurniturePlaceEvent.class).getFurnitureId());
        assertTrue(hitboxes().isEmpty(), "a cancelled place leaves no furniture");
        spy.cancel = false;
        run("use " + P);
        assertEquals(1, hitboxes().size());

        run("look " + P + " 40.5 65.3 42.5");
        run("sneak " + P + " on");
        spy.cancel = true;
        run("use " + P);
        assertEquals(hitboxes().getFirst(), spy.last(FurnitureRemoveEvent.class).getHitbox());
        assertEquals(1, hitboxes().size(), "a cancelled removal leaves the furniture");
        spy.cancel = false;
        run("use " + P);
        run("sneak " + P + " off");
        assertTrue(hitboxes().isEmpty());
    }

    private static List<Interaction> hitboxes() {
        Location at = new Location(TestServer.player(P).getWorld(), 40.5, 65, 42.5);
        return at.getWorld().getNearbyEntities(at, 1, 2, 1).stream()
            .filter(Interaction.class::isInstance).map(Interaction.class::cast).toList();
    }

    /** Calls the API on the server's main thread, as another plugin would; output is read by await. */
    private static void onMain(Runnable call) {
        run("wait 1");
        Bukkit.getScheduler().runTask(plugin(), call);
    }
}
