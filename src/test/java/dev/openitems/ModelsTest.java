/*
 * Integration tests that drive a running test server through console-style commands (run, await,
 * player) and check the entities the OpenItems plugin leaves in the world: model display parts,
 * spawned mobs and their drops, models bound to a mob, ridable vehicles and emotes. Every read or
 * change of Bukkit entities goes through main, which queues the work on the server's main thread
 * and blocks for the result. Each test moves its players to its own x on the row z = -100, so
 * one-block entity searches see only that test's entities. Pose strings taken before and after a
 * wait show whether an animation moved any part.
 */
package dev.openitems;

import static dev.openitems.TestServer.await;
import static dev.openitems.TestServer.player;
import static dev.openitems.TestServer.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.junit.jupiter.api.Test;

/** Jobs 25-29: models, model entities, bind and animate, vehicles, emotes. Each test stands on its own spot. */
class ModelsTest {
    /**
     * Runs work on the server's main thread on a later tick and waits up to 10 seconds. An
     * exception thrown by work is passed through the future, and it and a timeout both reach the
     * caller as IllegalStateException. TestServer.get() is called before the scheduler is used.
     * PlacementTest imports this method too.
     */
    static <T> T main(Callable<T> work) {
        TestServer.get();
        CompletableFuture<T> result = new CompletableFuture<>();
        Bukkit.getScheduler().runTask(Bukkit.getPluginManager().getPlugin("OpenItems"), () -> {
            try { result.complete(work.call()); } catch (Exception error) { result.completeExceptionally(error); } });
        try { return result.get(10, TimeUnit.SECONDS); } catch (Exception error) { throw new IllegalStateException(error); }
    }

    /** The player, moved to x on its own row far from the other tests. */
    private static Player at(String name, double x, double z) {
        Player p = player(name);
        // Adds .5 to x and z so the player stands at the centre of block (x, 65, z); for example x
        // = 100 gives 100.5.
        main(() -> p.teleport(new Location(p.getWorld(), x + .5, 65, z + .5)));
        return p;
    }

    /**
     * Searches a box r blocks out horizontally and 3 vertically, and copies the result on the main
     * thread so the caller can stream it from the test thread.
     */
    private static List<Entity> near(Location at, double r) {
        return main(() -> List.copyOf(at.getWorld().getNearbyEntities(at, r, 3, r)));
    }

    /**
     * The list order is whatever getNearbyEntities returned; callers keep and reuse one list so
     * that two pose strings compare the same parts in the same order.
     */
    private static List<ItemDisplay> parts(Location at) {
        return near(at, 1).stream().filter(ItemDisplay.class::isInstance).map(ItemDisplay.class::cast).toList();
    }

    /**
     * Joins each part's left rotation and translation into one string, so a change in either value
     * of any part changes the string, and equal strings mean no part moved.
     */
    private static String pose(List<ItemDisplay> parts) {
        return main(() -> parts.stream().map(d -> d.getTransformation().getLeftRotation() + "" + d.getTransformation().getTranslation())
                .collect(Collectors.joining()));
    }

    /**
     * Drops all styling and keeps only the text, so names can be compared as plain strings.
     */
    static String plain(net.kyori.adventure.text.Component text) {
        return net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer.plainText().serialize(text);
    }

    /**
     * A spawned model has six display parts plus an invisible armor stand tagged openitems_owned.
     * Despawn clears everything but the player, a second despawn reports nothing nearby, and an
     * unknown model name is reported.
     */
    @Test void modelIsSpawnedAnimatedAndDespawned() {
        Player p = at("MdlAda", 100, -100);
        Location spot = p.getLocation();
        run("as MdlAda oi model rune_bot");
        List<ItemDisplay> parts = parts(spot);
        assertEquals(6, parts.size());
        assertTrue(near(spot, 1).stream().anyMatch(e -> e instanceof ArmorStand stand && stand.isInvisible()
                && stand.getScoreboardTags().contains("openitems_owned")));
        // Index 1 is the second part in search order, and the expected item model points at bone_2
        // of rune_bot.
        assertEquals("openitems:model/rune_bot/bone_2", main(() -> parts.get(1).getItemStack().getItemMeta().getItemModel().toString()));
        String before = pose(parts);
        // Six ticks of the idle animation are expected to have moved the head.
        run("wait 6");
        assertNotEquals(before, pose(parts), "idle moves the head");
        run("as MdlAda oi despawn");
        assertEquals(List.of(p), near(spot, 1));
        run("as MdlAda oi despawn");
        await("[MdlAda] chat: OpenItems: No OpenItems-owned model/entity/vehicle within six blocks");
        run("as MdlAda oi model nope");
        await("[MdlAda] chat: OpenItems: Unknown model nope");
    }

    /**
     * The spawned mob is a zombie with 30 health and 30 maximum health, a plain name of Rune Bot,
     * hidden itself and shown through six display parts that vanish when it dies.
     */
    @Test void spawnedEntityHasItsTypeHealthNameAndModelAndDropsOnDeath() {
        Player p = at("MdlBo", 110, -100);
        Location spot = p.getLocation();
        run("as MdlBo oi spawn rune_bot");
        LivingEntity bot = (LivingEntity) near(spot, 1).stream().filter(e -> e.getType().name().equals("ZOMBIE")).findFirst().orElseThrow();
        assertEquals(30, bot.getHealth());
        assertEquals(30, main(() -> bot.getAttribute(Attribute.MAX_HEALTH).getValue()));
        assertEquals("Rune Bot", plain(bot.customName()));
        assertTrue(bot.isInvisible());
        assertEquals(6, parts(spot).size());
        // Aims the player at y 66, one block above the spot's feet level, so the following attacks
        // hit the bot.
        run("look MdlBo " + spot.getX() + " 66 " + spot.getZ());
        for (int i = 0; i < 30; i++) run("attack MdlBo");
        assertTrue(bot.isDead());
        List<String> drops = near(spot, 1).stream().filter(Item.class::isInstance)
                .map(e -> ((Item) e).getItemStack().getType().name()).sorted().toList();
        // The drop names are sorted, so the order in which the items spawned does not matter.
        assertEquals(List.of("AMETHYST_SHARD", "EMERALD"), drops);
        assertEquals(0, parts(spot).size());
        near(spot, 1).stream().filter(Item.class::isInstance).forEach(item -> main(() -> { item.remove(); return null; }));
    }

    /**
     * Binding the cart model to the zombie the player looks at gives five parts that stay still
     * while idle and move under the drive animation. Unbind removes them and makes the zombie
     * visible again, and once the zombie is gone unbind asks for a living entity to look at.
     */
    @Test void boundModelIsCarriedAnimatedAndRemoved() {
        Player p = at("MdlCy", 120, -100);
        Location spot = p.getLocation();
        run("as MdlCy oi spawn rune_bot");
        LivingEntity bot = (LivingEntity) near(spot, 1).stream().filter(e -> e.getType().name().equals("ZOMBIE")).findFirst().orElseThrow();
        run("look MdlCy " + spot.getX() + " 66 " + spot.getZ());
        run("as MdlCy oi bind cart");
        List<ItemDisplay> parts = parts(spot);
        assertEquals(5, parts.size());
        String rest = pose(parts);
        run("wait 3");
        assertEquals(rest, pose(parts), "the cart stands still when idle");
        run("as MdlCy oi animate drive");
        run("wait 3");
        assertNotEquals(rest, pose(parts), "the wheels turn");
        run("as MdlCy oi animate nope");
        await("[MdlCy] chat: OpenItems: Unknown bound-model animation nope");
        run("as MdlCy oi unbind");
        assertEquals(0, parts(spot).size());
        assertFalse(bot.isInvisible());
        main(() -> { bot.remove(); return null; });
        run("as MdlCy oi unbind");
        await("[MdlCy] chat: OpenItems: Look at a living entity");
    }

    @Test void vehiclesMoveByTheirPhysicsAndCarryPassengers() {
        // Each pair is a vehicle name and the keys held while driving it; the loop index i chooses
        // the checks below (0 cart, 1 bike, 3 plane, 4 helicopter).
        String[][] kinds = {{"cart", "forward"}, {"bike", "forward jump"}, {"boat", "forward"}, {"plane", "forward"}, {"helicopter", "jump"}};
        for (int i = 0; i < kinds.length; i++) {
            // Each vehicle gets its own spot at x = 130 + 10·i, so cart 130, bike 140, boat 150,
            // plane 160 and helicopter 170.
            Player driver = at("MdlDi", 130 + 10 * i, -100);
            Location spot = driver.getLocation();
            run("as MdlDi oi vehicle " + kinds[i][0]);
            // Looks .6 blocks east of the spot at y 65.5, where the vehicle's hitbox is found, so
            // use mounts it.
            run("look MdlDi " + (spot.getX() + .6) + " 65.5 " + spot.getZ());
            run("use MdlDi");
            assertTrue(driver.isInsideVehicle(), kinds[i][0]);
            double seated = driver.getLocation().getY();
            // Cart only: a second player at the same spot tests the passenger seat.
            if (i == 0) {
                Player rider = at("MdlPa", 130, -100);
                Entity hitbox = near(spot, 1).stream().filter(Interaction.class::isInstance).findFirst().orElseThrow();
                // The off-hand interaction is fired by hand on the main thread; the plugin must
                // cancel it and not mount the rider.
                PlayerInteractEntityEvent offHand = main(() -> { PlayerInteractEntityEvent event = new PlayerInteractEntityEvent(rider, hitbox, EquipmentSlot.OFF_HAND);
                    Bukkit.getPluginManager().callEvent(event); return event; });
                assertTrue(offHand.isCancelled() && !rider.isInsideVehicle(), "off-hand clicks are cancelled and do not mount");
                run("look MdlPa " + (spot.getX() + .6) + " 65.5 " + spot.getZ());
                run("use MdlPa");
                assertTrue(rider.isInsideVehicle());
                // The rider has to sit in a different seat entity from the driver's.
                assertNotEquals(driver.getVehicle(), rider.getVehicle());
            }
            // The plane first looks up (y 200) and 40 blocks toward +z so that flying forward
            // climbs.
            if (i == 3) run("look MdlDi " + spot.getX() + " 200 " + (spot.getZ() + 40));
            // The input command holds the listed keys until the bare input at 157 releases them
            // all.
            run("input MdlDi " + kinds[i][1]);
            run("wait 5");
            // Five ticks after the jump key the bike has to be over half a block above the seated
            // height.
            if (i == 1) assertTrue(driver.getLocation().getY() > seated + .5, "the bike jumps");
            run("wait 35");
            run("input MdlDi");
            Location moved = driver.getLocation();
            // Every vehicle but the helicopter must have moved over 3 blocks toward +z in 40
            // ticks. The cart's passenger must sit 0.9 blocks behind the driver on z, within .01.
            // The plane and helicopter must have risen over 2 blocks.
            if (i < 4) assertTrue(moved.getZ() > spot.getZ() + 3, kinds[i][0] + " drove forward: " + moved);
            if (i == 0) assertEquals(.9, moved.getZ() - player("MdlPa").getLocation().getZ(), .01, "passenger seat behind the driver");
            if (i >= 3) assertTrue(moved.getY() > seated + 2, kinds[i][0] + " rose: " + moved);
            run("as MdlDi oi despawn");
            assertFalse(driver.isInsideVehicle());
        }
    }

    /**
     * A solo wave hides the player, moves the arm and ends with all parts gone. In an invited
     * wave, the emote starts only after every invitee has answered, and includes the leader and
     * those who accepted.
     */
    @Test void emotesPlayAloneOrWithThoseWhoAccept() {
        // All three players share one spot so that parts(spot) counts the parts of every emoting
        // player.
        Player ann = at("MdlEa", 200, -100), ben = at("MdlEb", 200, -100), cal = at("MdlEc", 200, -100);
        Location spot = ann.getLocation();
        run("as MdlEa emote wave");
        List<ItemDisplay> parts = parts(spot);
        assertEquals(6, parts.size());
        assertTrue(ann.isInvisible());
        String start = pose(parts);
        run("wait 5");
        assertNotEquals(start, pose(parts), "the arm waves");
        run("wait 60");
        assertEquals(0, parts(spot).size(), "the wave ends after its ticks");
        assertFalse(ann.isInvisible());
        run("as MdlEa emote wave MdlEb MdlEc");
        await("[MdlEb] chat: MdlEa invites you to wave. [Accept]");
        await("[MdlEc] chat: MdlEa invites you to wave. [Accept]");
        run("as MdlEb emote accept");
        await("[MdlEb] chat: Accepted. Waiting for the other invited players.");
        // No parts appear yet, because MdlEc has not answered.
        assertEquals(0, parts(spot).size());
        run("as MdlEc emote decline");
        // The decline is the last answer, so the emote starts for two players with six parts each.
        assertEquals(12, parts(spot).size(), "the leader and the one who accepted");
        assertTrue(ben.isInvisible() && !cal.isInvisible());
        // A participant who stops takes away only their own six parts.
        run("as MdlEb emote stop");
        assertEquals(6, parts(spot).size());
        run("as MdlEc emote accept");
        await("[MdlEc] chat: OpenItems: No active emote invitation");
        run("as MdlEa emote nope");
        await("[MdlEa] chat: OpenItems: Unknown emote nope");
        run("as MdlEa emote stop");
        assertEquals(0, parts(spot).size());
    }
}
