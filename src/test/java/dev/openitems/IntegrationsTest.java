/*
 * Checks PlaceholderAPI placeholders, the four region flags and a start on a separate server by
 * driving a shared test server with console commands and waiting for matching output lines. Direct
 * Bukkit reads and writes go through main so they happen on the server thread. The flag tests
 * share one region, so each one resets every flag to allow in a finally block. The last test stops
 * the shared server, starts a second one in a temporary folder, and restarts the shared one
 * afterwards.
 */
package dev.openitems;

import static dev.openitems.TestServer.await;
import static dev.openitems.TestServer.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

import standin.Client;
import standin.StandInServer;

/** Jobs 34 (PlaceholderAPI) and 35 (WorldGuard flags), and a start without the stand-in plugins. */
class IntegrationsTest {
    /**
     * region sets these together; the furniture and vehicle tests then reopen a single flag with a
     * direct region command.
     */
    private static final List<String> FLAGS = List.of("openitems-furniture", "openitems-blocks", "openitems-vehicles", "openitems-liquids");

    /**
     * Queues work as a task of the OpenItems plugin and blocks the test thread on its result. An
     * exception from work, a 10 second timeout or an interrupt all come back as an
     * IllegalStateException wrapping the cause.
     */
    private static <T> T main(Callable<T> work) {
        CompletableFuture<T> result = new CompletableFuture<>();
        Bukkit.getScheduler().runTask(Bukkit.getPluginManager().getPlugin("OpenItems"), () -> {
            try { result.complete(work.call()); } catch (Exception error) { result.completeExceptionally(error); } });
        try { return result.get(10, TimeUnit.SECONDS); } catch (Exception error) { throw new IllegalStateException(error); }
    }

    private static Player at(String name, double x, double z) {
        Player p = TestServer.player(name);
        // The .5 centres the player on the block, so x=70, z=-70 puts them at 70.5, 65, -69.5.
        main(() -> p.teleport(new Location(p.getWorld(), x + .5, 65, z + .5)));
        return p;
    }

    private static long near(Player p, double x, double z) {
        // Counts non-player entities within .6 horizontally and 1 vertically of (x, 65, z).
        return main(() -> p.getWorld().getNearbyEntities(new Location(p.getWorld(), x, 65, z), .6, 1, .6).stream().filter(e -> !(e instanceof Player)).count());
    }

    private static void region(String value) {
        // Waits for each flag's confirmation before setting the next, so no action starts while a
        // flag is still unchanged.
        for (String flag : FLAGS) { run("region " + flag + " " + value); await("flag " + flag + " set to " + value); }
    }

    @Test void placeholdersAnswerCountsHeldItemAndDialogAnswers() {
        TestServer.player("InPapi");
        run("oi give InPapi ruby 1");
        run("oi dialog profile InPapi");
        run("dialog InPapi 1 nickname=Zed color=blue");
        run("wait 25");
        run("as InPapi oi status");
        // The counts come from the status reply, so the expected line matches whatever the server
        // has loaded.
        String items = await("items |").replaceAll(".*: (\\d+) items .*", "$1");
        String models = await("Models: ").replaceAll(".*Models: (\\d+) definitions.*", "$1");
        run("papi InPapi %openitems_items% %openitems_models% %openitems_building% [%openitems_held_id%] %openitems_dialog_nickname% %openitems_dialog_color% %openitems_nope%");
        // An unknown placeholder comes back unchanged, the held id is namespaced, and nickname and
        // color come from the dialog answered above.
        assertEquals("[InPapi] papi: " + items + " " + models + " false [openitems:ruby] Zed blue %openitems_nope%", await("[InPapi] papi: "));
    }

    @Test void furnitureFlagIsRegisteredOnLoadAndHonouredForNonOps() {
        Player p = at("InFurn", 70, -70);
        p.setOp(false);
        run("oi give InFurn ruby_stool 2");
        run("look InFurn 72.5 64.5 -69.5");
        try {
            region("deny");
            run("use InFurn");
            // With every flag denied, using the stool places nothing.
            assertEquals(0, near(p, 72.5, -69.5), "denied: nothing placed");
            run("region openitems-furniture allow");
            run("use InFurn");
            // Reopening only the furniture flag lets one stool make three entities.
            assertEquals(3, near(p, 72.5, -69.5), "allowed: display, hitbox and seat");
            run("region openitems-furniture deny");
            // Sneaking and aiming at seat height makes the use a pick-up, which the denied flag
            // must stop.
            run("sneak InFurn on");
            run("look InFurn 72.5 65.3 -69.5");
            run("use InFurn");
            assertEquals(3, near(p, 72.5, -69.5), "denied: not picked up");
        } finally {
            run("sneak InFurn off");
            // Runs even after a failed assertion, so later tests find sneaking off and every flag
            // allowed.
            region("allow");
        }
    }

    @Test void blockAndVehicleFlagsHoldNonOpsWhileOpsBypass() {
        Player p = at("InRide", 90, -90);
        run("oi give InRide ruby_block 2");
        // The cart is spawned while the player is still an op, before any flag is denied.
        run("as InRide oi vehicle cart");
        p.setOp(false);
        try {
            region("deny");
            run("look InRide 92.5 64.5 -89.5");
            run("use InRide");
            run("block 92 65 -90");
            // Air means the non-op could not place the block.
            await("minecraft:air");
            p.setOp(true);
            run("use InRide");
            run("block 92 65 -90");
            // The same use as an op places it, and the query reports a barrier.
            await("minecraft:barrier");
            p.setOp(false);
            run("look InRide 90.5 65.5 -89");
            run("use InRide");
            assertTrue(p.isInsideVehicle(), "mounted");
            double z = main(() -> p.getLocation().getZ());
            run("input InRide forward");
            run("wait 20");
            // Under the denied vehicle flag, 20 ticks of forward input must leave Z within 1e-6.
            assertEquals(z, main(() -> p.getLocation().getZ()), 1e-6, "held in place");
            run("region openitems-vehicles allow");
            run("wait 20");
            // With only the vehicle flag reopened, the held input must move Z by more than 1e-3.
            assertNotEquals(z, main(() -> p.getLocation().getZ()), 1e-3, "drives when allowed");
        } finally {
            run("input InRide");
            p.setOp(true);
            run("as InRide oi despawn");
            region("allow");
        }
    }

    @Test void liquidFlagHoldsNonOpsClearingAPool() {
        Player p = at("InPool", 110, -110);
        p.setOp(false);
        // Only the liquid permission is granted, so the flag decides the outcome.
        p.setPermission("openitems.liquid", true);
        run("as InPool oi liquid corner");
        run("as InPool oi liquid corner");
        run("as InPool oi liquid fill acid");
        // The pool id, acid- plus word characters, is cut from the chat line for the clear
        // commands.
        String pool = await("[InPool] chat: Filling pool acid-").replaceAll(".*pool (acid-\\w+) .*", "$1");
        run("wait 2");
        try {
            region("deny");
            run("as InPool oi liquid clear " + pool);
            await("[InPool] chat: OpenItems: Liquid editing is denied in part of this pool");
            run("wait 2");
            run("block 110 65 -110");
            // The refused clear leaves water at the player's block.
            await("block 110 65 -110 minecraft:water");
        } finally {
            region("allow");
            // Clearing again after the flags reopen removes the pool from the shared server.
            run("as InPool oi liquid clear " + pool);
            run("wait 2");
        }
    }

    @Test void startsWithoutTheStandInPlugins() throws Exception {
        TestServer.get().stop();
        // Client.log also holds lines from the shared server, so searches start at this mark.
        int mark = Client.log.size();
        Path folder = Files.createTempDirectory("openitems-bare");
        StandInServer bare = StandInServer.start(folder, false, Path.of("target/classes"));
        try {
            awaitSince(mark, "OpenItems: Loaded ");
            assertTrue(Files.exists(folder.resolve("plugins/OpenItems/generated/resource-pack.zip")));
            // A new mark makes the status lines count only if they follow this command.
            mark = Client.log.size();
            bare.run("oi bedrock status");
            awaitSince(mark, "Bedrock detection API: not present locally");
            awaitSince(mark, "Same-server world bridge: unavailable");
        } finally {
            bare.stop();
            TestServer.restart();
        }
    }

    private static void awaitSince(int mark, String fragment) throws InterruptedException {
        // Polls every 10 ms for up to 20 seconds, looking only at lines after mark.
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(10))
            if (Client.log.subList(mark, Client.log.size()).stream().anyMatch(line -> line.contains(fragment))) return;
        // On timeout the message lists every line since mark.
        fail("No line with '" + fragment + "' in:\n" + String.join("\n", Client.log.subList(mark, Client.log.size())));
    }
}
