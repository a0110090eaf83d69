/*
 * Exercises on-use item actions and liquid pools through the shared test server. The use test
 * gives items, uses them and reads chat, sound, effect and inventory lines. The pool test marks
 * corners, fills and clears pools and checks damage and that liquid stays in, then restarts the
 * server on the same folder to show a pool is kept. keptIn() fires a liquid-spread event by hand
 * and reports whether the plugin cancelled it.
 */
package dev.openitems;

import static dev.openitems.TestServer.await;
import static dev.openitems.TestServer.player;
import static dev.openitems.TestServer.run;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockFromToEvent;
import org.junit.jupiter.api.Test;

/** Jobs 24 and 30: liquid pools and on-use item actions. */
class WorldActionsTest {
    @Test void useActionsCheckPermissionCooldownAndConsume() {
        player("WaUse");
        run("oi give WaUse ruby_wand 1");
        run("use WaUse");
        await("[WaUse] chat: Whoosh!");
        await("[WaUse] sound: minecraft:entity.firework_rocket.launch 1.0 1.0");
        await("[WaUse] effect: minecraft:speed 100 1");
        // Using the wand again at once hits its cooldown and shows the time left.
        run("use WaUse");
        await("[WaUse] actionbar: Ready in ");
        run("oi give WaUse ruby_candy 1");
        run("slot WaUse 1");
        run("use WaUse");
        await("[WaUse] effect: minecraft:regeneration 60 0");
        run("inv WaUse");
        // No sugar left shows the single candy was used up in survival, unlike the creative case
        // in RulesUiTest.
        assertFalse(await("WaUse Inventory").contains("sugar"));
        // WaUse2 is not op, so the wand refuses it.
        player("WaUse2").setOp(false);
        run("oi give WaUse2 ruby_wand 1");
        run("use WaUse2");
        await("[WaUse2] chat: You cannot use this item.");
    }

    @Test void poolsFillHurtHoldTheirLiquidAndSurviveRestart() {
        Player player = pooler();
        World world = player.getWorld();
        // The corners span blocks 40 to 41 on each axis and heights 65 to 66, and the player
        // stands inside so the acid can hurt.
        corner(player, 40, 65, 40, "First");
        corner(player, 41, 66, 41, "Second");
        player.teleport(new Location(world, 40.5, 65, 40.5));
        run("as WaLiq oi liquid fill acid");
        String pool = await("Filling pool acid-").replaceAll(".*pool (acid-\\w+) .*", "$1");
        run("wait 25");
        // The acid pool's blocks read as water.
        run("block 41 66 41");
        await("minecraft:water");
        assertTrue(player.getHealth() < 20);
        assertTrue(keptIn(world));
        // One-block magma pool at 45, 65, 45, where the player stands, which gives fire
        // resistance.
        corner(player, 45, 65, 45, "First");
        corner(player, 45, 65, 45, "Second");
        run("as WaLiq oi liquid fill magma");
        run("wait 25");
        await("[WaLiq] effect: minecraft:fire_resistance 40 0");
        // Clear with no id removed the magma pool only, since the acid pool is still listed after
        // the restart.
        run("as WaLiq oi liquid clear");
        run("wait 3");
        run("block 45 65 45");
        await("minecraft:air");

        // The player is fetched again after the restart and gets the same permissions back.
        TestServer.restart();
        player = pooler();
        run("as WaLiq oi liquid list");
        await("[WaLiq] chat: Pools: " + pool);
        assertTrue(keptIn(player.getWorld()));
        run("as WaLiq oi liquid clear " + pool);
        run("wait 3");
        run("as WaLiq oi liquid list");
        assertFalse(await("[WaLiq] chat: Pools:").contains(pool));
        // Once the pool is cleared, spreading out of it is no longer stopped.
        assertFalse(keptIn(player.getWorld()));
    }

    private static Player pooler() {
        Player player = player("WaLiq");
        // Op is removed and only openitems.liquid is granted, so the liquid commands must work
        // with that permission alone.
        player.setOp(false);
        player.setPermission("openitems.liquid", true);
        return player;
    }

    private static void corner(Player player, int x, int y, int z, String which) {
        player.teleport(new Location(player.getWorld(), x + .5, y, z + .5));
        run("as WaLiq oi liquid corner");
        await("[WaLiq] chat: " + which);
    }

    /** Whether liquid spreading from the pool edge to the block beside it is stopped (the host fires this event as liquid spreads). */
    private static boolean keptIn(World world) {
        // Spread from 41, 65, 41, inside the acid pool, to 42, 65, 41, just outside it.
        BlockFromToEvent event = new BlockFromToEvent(world.getBlockAt(41, 65, 41), world.getBlockAt(42, 65, 41));
        Bukkit.getPluginManager().callEvent(event);
        return event.isCancelled();
    }
}
