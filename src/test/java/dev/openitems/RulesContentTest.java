/*
 * Checks rules behind loading content files, matching recipes at stations and selecting liquid
 * pools. refused() writes one item entry into the test's folder, builds an ItemRegistry against
 * the running plugin and returns the message of the IllegalArgumentException that load throws. The
 * same folder is then read by EngineContent and MotionContent to show how section ids may repeat.
 * Station and pool cases go through the shared server's console verbs and read its log.
 */
package dev.openitems;

import static dev.openitems.TestServer.await;
import static dev.openitems.TestServer.player;
import static dev.openitems.TestServer.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Rules the content loaders, recipe stations and liquid pools rest on, beyond the jobs' own paths. */
class RulesContentTest {
    /**
     * JUnit gives each test method a new empty folder, so files written in one test never reach
     * another.
     */
    @TempDir Path folder;

    /**
     * Looks up the OpenItems plugin, so the shared server must already be running; the loader test
     * calls TestServer.get() first for this.
     */
    private String refused(String items) throws Exception {
        Files.writeString(folder.resolve("items.yml"), "items:\n  " + items + "\n");
        ItemRegistry registry = new ItemRegistry((OpenItems) Bukkit.getPluginManager().getPlugin("OpenItems"));
        return assertThrows(IllegalArgumentException.class, () -> registry.load(folder)).getMessage();
    }

    @Test void loadersRefuseRepeatedIdsAndCombinedBehaviours() throws Exception {
        TestServer.get();
        Files.createDirectories(folder.resolve("items/more"));
        // A file in a nested folder under items is read along with items.yml, so a second gem
        // there is refused and the message names b.yml and the id.
        Files.writeString(folder.resolve("items/more/b.yml"), "items:\n  gem: {material: EMERALD}\n");
        assertEquals("b.yml -> gem: Duplicate item ID gem", refused("gem: {material: EMERALD}"));
        // The nested file is removed so the later refused() calls see only one gem.
        Files.delete(folder.resolve("items/more/b.yml"));
        // A damageable sword cannot stack, food and on-use conflict, seating and storage rows
        // conflict, furniture and block conflict, and a bare sound name gets the minecraft: prefix
        // and is refused for its capital letter.
        for (String[] bad : new String[][] {
            {"gem: {material: DIAMOND_SWORD, max-stack-size: 2}", "Damageable items cannot stack"},
            {"gem: {material: EMERALD, food: {nutrition: 2}, on-use: {message: hi}}", "not both"},
            {"gem: {material: EMERALD, furniture: {seat-height: 0.5, storage-rows: 1}}", "Choose seating or storage"},
            {"gem: {material: EMERALD, furniture: {}, block: {}}", "A block cannot also have"},
            {"gem: {material: EMERALD, on-use: {sound: Boom}}", "Invalid resource location 'minecraft:Boom'"}})
            assertTrue(refused(bad[0]).contains(bad[1]), bad[0]);
        // A stackable material given durability stops stacking.
        Files.writeString(folder.resolve("items.yml"), "items:\n  gem: {material: PAPER, durability: 50}\n");
        ItemRegistry registry = new ItemRegistry((OpenItems) Bukkit.getPluginManager().getPlugin("OpenItems"));
        // create(1) builds one stack, and a maximum of 1 shows durability made PAPER unstackable.
        assertEquals(1, registry.load(folder).items().get("gem").create(1).getMaxStackSize());

        // Engine ids are unique per section across files, and may repeat across sections.
        Files.createDirectories(folder.resolve("content"));
        Files.writeString(folder.resolve("engine.yml"), "screens: {gem: {rows: 1}}\nentities: {gem: {type: ZOMBIE}}\n");
        Files.writeString(folder.resolve("content/a.yml"), "huds: {gem: {text: x}}\n");
        // content/a.yml is read beside engine.yml, and the huds section maps an id to its text.
        assertEquals("x", EngineContent.load(folder, Map.of()).huds().get("gem"));
        // gem now appears twice under screens and twice under entities, while the same id under
        // huds, screens and entities earlier was accepted.
        Files.writeString(folder.resolve("content/b.yml"), "screens: {gem: {rows: 2}}\nentities: {gem: {type: HUSK}}\n");
        assertEquals("Duplicate screens ID gem", assertThrows(IllegalArgumentException.class, () -> EngineContent.load(folder, Map.of())).getMessage());
        assertEquals("Duplicate entity gem", assertThrows(IllegalArgumentException.class, () -> MotionContent.load(folder, Map.of())).getMessage());
    }

    /**
     * Same as RecipesTest.craft but for RulesCraft, keeping the text after "craft: ".
     */
    private static String craft(String station) {
        player("RulesCraft");
        run("craft RulesCraft " + station);
        return await("[RulesCraft] craft: ").split("craft: ")[1];
    }

    @Test void stationsApplyCustomRecipesOnlyWhereEveryInputMatches() {
        // A shaped recipe at another column of the table still matches.
        assertTrue(craft("table openitems:ruby - - openitems:ruby - - stick - -").startsWith("table -> diamond_swordx1"));
        // A custom ingredient must have a recipe for every bottle it would brew.
        assertEquals("brewing -> nothing", craft("brewing openitems:ruby_dust potion:awkward potion:water -"));
        assertEquals("brewing -> nothing", craft("brewing openitems:ruby_dust potion:awkward - - openitems:ruby"));
    }

    /**
     * Stands the player at the centre of block column x, z at height 65 and marks a corner there.
     */
    private static void corner(Player p, int x, int z) {
        p.teleport(new Location(p.getWorld(), x + .5, 65, z + .5));
        run("as RulesPool oi liquid corner");
    }

    @Test void poolsNeedTwoCornersAKnownLiquidAndFreeSpace() {
        Player p = player("RulesPool");
        run("as RulesPool oi liquid fill acid");
        await("[RulesPool] chat: OpenItems: Select two corners first");
        // Both corners on the same block make a one-block selection.
        corner(p, -60, 60);
        corner(p, -60, 60);
        run("as RulesPool oi liquid fill slime");
        await("[RulesPool] chat: OpenItems: Unknown liquid slime");
        run("as RulesPool oi liquid fill acid");
        // Keeps the id after "pool ", so a line ending "pool acid-a1 ..." gives acid-a1.
        String pool = await("Filling pool acid-").replaceAll(".*pool (acid-\\w+) .*", "$1");
        run("wait 2");
        // The new selection from -62, 59 to -60, 61 contains block -60, 60 of the first pool.
        corner(p, -62, 59);
        corner(p, -60, 61);
        run("as RulesPool oi liquid fill acid");
        await("[RulesPool] chat: OpenItems: Selection overlaps pool " + pool);
        run("as RulesPool oi liquid clear " + pool);
        run("wait 2");
        // Clearing the pool must leave air where its liquid stood.
        run("block -60 65 60");
        await("minecraft:air");
    }
}
