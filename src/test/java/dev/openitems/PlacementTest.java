/*
 * Integration tests for furniture and custom blocks on the test server, with main-thread work done
 * through ModelsTest.main. Recorder is registered as a listener to capture the plugin's furniture
 * place and remove events, and near lists the entities around one block with players left out. The
 * furniture test shares one long scenario across two players: place, sit, store, a simulated chunk
 * reload, refusals for a non-owner and pickup. The block tests check the tool rule, mining, the
 * drop, protection from pistons, explosions and flow, and rebuilding the display on chunk load.
 */
package dev.openitems;

import static dev.openitems.ModelsTest.main;
import static dev.openitems.TestServer.await;
import static dev.openitems.TestServer.player;
import static dev.openitems.TestServer.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.openitems.event.FurniturePlaceEvent;
import dev.openitems.event.FurnitureRemoveEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** Jobs 31 and 32: furniture and custom blocks. Each test stands on its own spot. */
class PlacementTest {
    public static final class Recorder implements Listener {
        /**
         * A copy-on-write list, because events are added on the server thread while the test
         * thread reads them.
         */
        final List<Event> events = new CopyOnWriteArrayList<>();
        @EventHandler public void placed(FurniturePlaceEvent event) { events.add(event); }
        @EventHandler public void removed(FurnitureRemoveEvent event) { events.add(event); }
    }

    /**
     * Same as ModelsTest.at: teleports to the centre of block (x, 65, z) on the main thread.
     */
    private static Player at(String name, double x, double z) {
        Player p = player(name);
        main(() -> p.teleport(new Location(p.getWorld(), x + .5, 65, z + .5)));
        return p;
    }

    private static List<Entity> near(Location at) {
        // Searches .6 blocks out horizontally and 1 vertically and leaves players out, so counts
        // cover only furniture, block parts and drops.
        return main(() -> at.getWorld().getNearbyEntities(at, .6, 1, .6).stream().filter(e -> !(e instanceof Player)).toList());
    }

    @Test void furnitureIsPlacedSatOnStoredLitAndPickedUpByItsOwner() {
        Recorder recorder = new Recorder();
        main(() -> { Bukkit.getPluginManager().registerEvents(recorder, Bukkit.getPluginManager().getPlugin("OpenItems")); return null; });
        // Both players stand on one spot; the guest loses op so that ownership checks apply to
        // them.
        Player owner = at("PlcOwn", -100, -100), guest = at("PlcGst", -100, -100);
        guest.setOp(false);
        // Given in this order, the items should fill hotbar slots 0, 1 and 2: stool, cache and
        // three rubies.
        for (String item : new String[] {"ruby_stool", "ruby_cache", "ruby 3"}) run("oi give PlcOwn " + item);
        Location stool = new Location(owner.getWorld(), -97.5, 65, -99.5), cache = new Location(owner.getWorld(), -101.5, 65, -99.5);
        // Looks at the top face of the block under -97.5 -99.5, so the stool is placed at y 65,
        // the location checked in the place event.
        run("look PlcOwn -97.5 64.5 -99.5");
        run("use PlcOwn");
        FurniturePlaceEvent placed = (FurniturePlaceEvent) recorder.events.getFirst();
        assertEquals("ruby_stool", placed.getFurnitureId());
        assertEquals(stool.toString(), placed.getLocation().toString());
        assertEquals(3, near(stool).size(), "display, hitbox and seat");
        // A null slot counts as AIR; the stool item is used up by placing.
        assertEquals(Material.AIR, owner.getInventory().getItem(0) == null ? Material.AIR : owner.getInventory().getItem(0).getType());
        run("look PlcGst -97.5 65.3 -99.5");
        run("use PlcGst");
        assertTrue(guest.isInsideVehicle(), "sat on the stool");

        run("slot PlcOwn 1");
        run("look PlcOwn -101.5 64.5 -99.5");
        run("use PlcOwn");
        // Prints the block at the cache's cell, which should be a light block of level 4.
        run("block -102 65 -100");
        await("minecraft:light[level=4]");
        run("look PlcOwn -101.5 65.5 -99.5");
        run("use PlcOwn");
        await("[PlcOwn] inventory: Furniture storage size=27");
        // Raw slot 56 of a view with 27 storage slots is hotbar slot 2 (27 storage + 27 main
        // inventory = 54, then 54 + 2), where the rubies are, so the shift-click moves them into
        // storage.
        run("click PlcOwn 56 shift");
        run("close PlcOwn");
        run("use PlcOwn");
        // After reopening, storage slot 0 holds the three rubies, which are emerald items named
        // Ruby.
        await("[PlcOwn] inventory: Furniture storage size=27 | 0:emeraldx3 \"Ruby\"");
        run("close PlcOwn");
        // Its chunk is reloaded: the hitbox comes back as a new object, and what is stored next is kept.
        Interaction stale = (Interaction) near(cache).stream().filter(Interaction.class::isInstance).findFirst().orElseThrow();
        // Stands in for a chunk reload: a new Interaction with the same UUID and a copy of the
        // stale one's persistent data replaces the old object.
        main(() -> { Interaction fresh = new Interaction(stale.getUniqueId(), stale.getLocation());
            stale.getPersistentDataContainer().copyTo(fresh.getPersistentDataContainer(), true);
            stale.getWorld().removeEntity(stale); stale.getWorld().addEntity(fresh); return null; });
        // Slot 0 is empty since the stool was placed, so these two rubies land in raw slot 54,
        // hotbar slot 0, which the shift-click below moves into storage.
        run("oi give PlcOwn ruby 2");
        run("use PlcOwn");
        run("click PlcOwn 54 shift");
        run("close PlcOwn");

        run("look PlcGst -101.5 65.5 -99.5");
        run("use PlcGst");
        // Opening and, while sneaking, picking up someone else's furniture are both refused.
        await("[PlcGst] chat: This storage belongs to another player.");
        run("sneak PlcGst on");
        run("use PlcGst");
        await("[PlcGst] chat: This furniture belongs to another player.");
        run("sneak PlcGst off");

        run("sneak PlcOwn on");
        run("use PlcOwn");
        // The owner's sneaking use picks up the cache, fires a remove event naming the owner,
        // removes all its entities and turns its light block back to air.
        assertTrue(recorder.events.getLast() instanceof FurnitureRemoveEvent removed && removed.getPlayer() == owner);
        assertEquals(0, near(cache).size());
        run("block -102 65 -100");
        await("minecraft:air");
        // Aims at the stool's hitbox, east of its centre, so picking it up also dismounts the
        // seated guest.
        run("look PlcOwn -97.15 65.3 -99.5");
        run("use PlcOwn");
        run("sneak PlcOwn off");
        assertEquals(0, near(stool).size());
        assertFalse(guest.isInsideVehicle());
        run("inv PlcOwn");
        String inventory = await("PlcOwn Inventory");
        for (String item : new String[] {"brickx1 \"Ruby Stool\"", "brickx1 \"Ruby Cache\"", "emeraldx5 \"Ruby\""})
            assertTrue(inventory.contains(item), inventory);
        // Two place events and two remove events.
        assertEquals(4, recorder.events.size());
    }

    /**
     * A custom block shows as a barrier with one display. Attacking without a pickaxe is refused,
     * and with a diamond pickaxe the block survives 20 ticks, reaches full damage after 25 more
     * and breaks into one item named Block of Ruby.
     */
    @Test void customBlockIsPlacedMinedWithItsToolAndDropped() {
        Player p = at("PlcBlk", -120, -100);
        run("oi give PlcBlk ruby_block");
        // The centre of block (-120, 65, -98).
        Location centre = new Location(p.getWorld(), -119.5, 65.5, -97.5);
        run("look PlcBlk -119.5 64.5 -97.5");
        run("use PlcBlk");
        run("block -120 65 -98");
        await("minecraft:barrier");
        assertEquals(1, near(centre).stream().filter(ItemDisplay.class::isInstance).count());
        run("look PlcBlk -119.5 65.5 -97.5");
        run("attack PlcBlk");
        await("[PlcBlk] actionbar: Requires a pickaxe");
        main(() -> { p.getInventory().setItem(1, new ItemStack(Material.DIAMOND_PICKAXE)); return null; });
        run("slot PlcBlk 1");
        run("attack PlcBlk");
        run("wait 20");
        run("block -120 65 -98");
        await("minecraft:barrier");
        run("wait 25");
        await("[PlcBlk] block-damage: -120 65 -98 1.0");
        run("block -120 65 -98");
        await("minecraft:air");
        List<Entity> left = near(centre);
        assertEquals(1, left.size(), left.toString());
        assertEquals("Block of Ruby", ModelsTest.plain(((Item) left.getFirst()).getItemStack().getItemMeta().customName()));
        main(() -> { left.getFirst().remove(); return null; });
    }

    @Test void customBlocksAreKeptFromPistonsExplosionsAndFlowAndRestoredOnChunkLoad() {
        Player p = at("PlcKep", -140, -100);
        run("oi give PlcKep ruby_block");
        run("look PlcKep -139.5 64.5 -97.5");
        run("use PlcKep");
        Block block = p.getWorld().getBlockAt(-140, 65, -98);
        Location centre = block.getLocation().add(.5, .5, .5);
        // Builds and fires a piston push, an explosion and a liquid flow aimed at the custom block
        // on the main thread. The push and the flow must be cancelled, and the blast list must
        // drop the custom block and keep only its neighbour.
        boolean[] kept = main(() -> {
            BlockPistonExtendEvent push = new BlockPistonExtendEvent(block.getRelative(BlockFace.WEST), List.of(block), BlockFace.EAST);
            // The block list is a mutable ArrayList so a listener can remove the custom block from
            // it.
            EntityExplodeEvent blast = new EntityExplodeEvent(p, centre, new ArrayList<>(List.of(block, block.getRelative(BlockFace.EAST))), 1);
            BlockFromToEvent flow = new BlockFromToEvent(block.getRelative(BlockFace.UP), block);
            for (Event event : List.of(push, blast, flow)) Bukkit.getPluginManager().callEvent(event);
            return new boolean[] {push.isCancelled(), !blast.blockList().contains(block) && blast.blockList().size() == 1, flow.isCancelled()};
        });
        assertTrue(kept[0] && kept[1] && kept[2]);
        Entity shown = near(centre).stream().filter(ItemDisplay.class::isInstance).findFirst().orElseThrow();
        // Deletes the display, then fires a load event for the chunk, marked not new, so the
        // plugin has to rebuild the display.
        main(() -> { shown.remove(); Bukkit.getPluginManager().callEvent(new ChunkLoadEvent(block.getChunk(), false)); return null; });
        run("wait 4");
        List<Entity> restored = near(centre);
        assertEquals(1, restored.size());
        // One entity comes back: a new display object, not the one removed.
        assertTrue(restored.getFirst() instanceof ItemDisplay && restored.getFirst() != shown);
        main(() -> { p.setGameMode(GameMode.CREATIVE); return null; });
        run("look PlcKep -139.5 65.5 -97.5");
        // Broken in creative mode; no entity left afterwards shows the rebuilt display was tracked
        // with the block.
        run("attack PlcKep");
        main(() -> { p.setGameMode(GameMode.SURVIVAL); return null; });
        run("block -140 65 -98");
        await("minecraft:air");
        assertEquals(0, near(centre).size(), "the restored display was recorded");
    }
}
