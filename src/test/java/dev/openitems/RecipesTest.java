/*
 * Drives the plugin's crafting through the server's craft verb for one test player and compares
 * the text each station reports. A station line lists item ids, with - for an empty slot, and the
 * result reads as station, arrow, then material with count and display name, or nothing. The tests
 * check that each station kind shown yields its custom result, that custom items never fill
 * vanilla recipes, that recipes are unlocked when a player joins, and that a broken recipe file is
 * only reported by validate.
 */
package dev.openitems;

import static dev.openitems.TestServer.await;
import static dev.openitems.TestServer.data;
import static dev.openitems.TestServer.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.SmithingTransformRecipe;
import org.junit.jupiter.api.Test;

class RecipesTest {
    private static final String P = "Crafter33";

    /**
     * Joins the player if needed, runs the verb, then cuts the "[Crafter33] craft: " prefix, which
     * is the name plus 10 characters long, so "[Crafter33] craft: table -> nothing" gives "table
     * -> nothing".
     */
    private static String craft(String station) {
        TestServer.player(P);
        run("craft " + P + " " + station);
        return await("[" + P + "] craft: ").substring(P.length() + 10);
    }

    @Test void everyStationGivesThePluginsResults() {
        String r = "openitems:ruby";
        // Table slots run row by row from the top left, so rubies in slots 1 and 4 over a stick in
        // slot 7 fill the middle column.
        assertEquals("table -> diamond_swordx1 \"Ruby Sword\"", craft("table - " + r + " - - " + r + " - - stick -"));
        assertEquals("table -> paperx1 \"Block of Ruby\"", craft("table" + (" " + r).repeat(9)));
        assertEquals("table -> sugarx4 \"Ruby Candy\"", craft("table sugar - - - - - - - openitems:ruby_dust"));
        // A single ruby in the centre slot, slot 4, is a shape of its own and gives two dust.
        assertEquals("table -> redstonex2 \"Ruby Dust\"", craft("table - - - - " + r + " - - - -"));
        assertEquals("furnace -> iron_ingotx1 \"Ruby Ingot\"", craft("furnace openitems:ruby_dust coal"));
        assertEquals("blasting -> iron_ingotx1 \"Ruby Ingot\"", craft("blasting openitems:ruby_dust"));
        assertEquals("smoking -> applex1 \"Ruby Apple\"", craft("smoking apple"));
        assertEquals("campfire -> applex1 \"Ruby Apple\"", craft("campfire apple"));
        assertEquals("stonecutter -> redstonex9 \"Ruby Dust\"", craft("stonecutter openitems:ruby_block"));
        assertEquals("smithing -> diamond_chestplatex1 \"Ruby Chestplate\"",
            craft("smithing netherite_upgrade_smithing_template diamond_chestplate openitems:ruby_block"));
        assertEquals("smithing -> diamond_chestplatex1 \"Ruby Chestplate\"",
            craft("smithing sentry_armor_trim_smithing_template openitems:ruby_chestplate redstone"));
        assertEquals("anvil -> blaze_rodx1 \"Ruby Wand\"", craft("anvil blaze_rod " + r));
        assertEquals("brewing -> potionx1 \"Ruby Tonic\"", craft("brewing openitems:ruby_dust potion:awkward - -"));
        // Plain items do not stand in for the custom ingredients.
        assertEquals("table -> nothing", craft("table - emerald - - emerald - - stick -"));
        assertEquals("anvil -> nothing", craft("anvil blaze_rod emerald"));
    }

    @Test void customItemsStayOutOfVanillaRecipes() {
        // Vanilla-style recipes are added under minecraft keys so the plain result can be shown to
        // work while the custom variant is refused; the finally block removes both keys whether or
        // not the assertions pass.
        NamespacedKey block = NamespacedKey.minecraft("redstone_block");
        NamespacedKey sword = NamespacedKey.minecraft("netherite_sword_smithing");
        Bukkit.addRecipe(new ShapedRecipe(block, new ItemStack(Material.REDSTONE_BLOCK)).shape("RRR", "RRR", "RRR")
            .setIngredient('R', new RecipeChoice.MaterialChoice(Material.REDSTONE)));
        Bukkit.addRecipe(new SmithingTransformRecipe(sword, new ItemStack(Material.NETHERITE_SWORD),
            new RecipeChoice.MaterialChoice(Material.NETHERITE_UPGRADE_SMITHING_TEMPLATE),
            new RecipeChoice.MaterialChoice(Material.DIAMOND_SWORD), new RecipeChoice.MaterialChoice(Material.NETHERITE_INGOT), true));
        try {
            assertTrue(craft("table" + " redstone".repeat(9)).startsWith("table -> redstone_blockx1"));
            // Ruby dust is redstone underneath (the table case above gives redstonex2), so eight
            // of it plus one redstone would fill the block recipe if custom items counted as plain
            // ones.
            assertEquals("table -> nothing", craft("table" + " openitems:ruby_dust".repeat(8) + " redstone"));
            assertTrue(craft("smithing netherite_upgrade_smithing_template diamond_sword netherite_ingot").startsWith("smithing -> netherite_swordx1"));
            // The ruby sword is a diamond sword, the same base the vanilla smithing recipe takes.
            assertEquals("smithing -> nothing", craft("smithing netherite_upgrade_smithing_template openitems:ruby_sword netherite_ingot"));
            assertEquals("grindstone -> nothing", craft("grindstone openitems:ruby_sword"));
            // The ruby dust has its own furnace recipe, so getting nothing here shows the wand, a
            // blaze rod, is refused as fuel.
            assertEquals("furnace -> nothing", craft("furnace openitems:ruby_dust openitems:ruby_wand"));
        } finally {
            Bukkit.removeRecipe(block);
            Bukkit.removeRecipe(sword);
        }
    }

    @Test void recipesAreDiscoveredOnJoin() {
        TestServer.player("Joiner33");
        String line = await("[Joiner33] recipes: unlocked ");
        // Unlocked keys take the form item/recipe/index, where the index counts that item's
        // recipes from 0.
        assertTrue(line.contains("openitems:ruby_sword/recipe/0") && line.contains("openitems:ruby_ingot/recipe/1"), line);
        assertFalse(line.contains("ruby_wand") || line.contains("ruby_tonic"), line); // anvil and brewing have no book entry
    }

    @Test void aBrokenRecipeIsReportedAndNothingChanges() throws Exception {
        // The broken item gets a file of its own under items so the finally block can delete it
        // even when an assertion fails.
        Path file = data().resolve("items/recipes-test33.yml");
        try {
            // Each pair is a recipe body and a fragment of the expected message. The shape rows AB
            // and C differ in length, so they do not form a rectangle.
            for (String[] bad : new String[][] {
                {"{type: shaped, shape: [AB, C], ingredients: {A: STICK, B: STICK, C: STICK}}", "Shape must be a non-empty rectangle"},
                {"{type: shapeless, ingredients: ['openitems:nope']}", "Unknown ingredient openitems:nope"},
                {"{type: smelting, input: STICK, amount: 65}", "Invalid output amount"},
                {"{type: brewing, input: 'potion:nope', ingredient: STICK}", "NOPE"}}) {
                Files.writeString(file, "items:\n  bad33:\n    material: STICK\n    recipe: " + bad[0] + "\n");
                run("oi validate");
                // validate names the item's first recipe as #1.
                assertTrue(await("OpenItems: Recipe bad33 #1: ").contains(bad[1]), bad[1]);
            }
        } finally {
            Files.deleteIfExists(file);
        }
        // bad33 must be absent from the list, so validate loaded none of the broken versions.
        run("oi list");
        assertFalse(await("OpenItems: ").contains("bad33"));
    }
}
