/*
 * Checks that MakerTemplates.item builds a definition JSON from a template, id, name and optional
 * material to copy, keeping the template's defaults where the copied material cannot serve.
 */
package dev.openitems;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.JsonObject;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

class MakerTemplatesTest {
    @Test void aCopiedMaterialReplacesTheDefaultOnlyWhenItIsAnItem() {
        // WATER is not an item, so the tool template keeps its sword material and texture.
        JsonObject kept = MakerTemplates.item("tool", "blade", "Blade", Material.WATER);
        assertEquals("DIAMOND_SWORD", kept.get("material").getAsString());
        assertEquals("minecraft:item/diamond_sword", kept.get("texture").getAsString());
        // STONE is an item, so the plain item template takes its material and block texture.
        JsonObject block = MakerTemplates.item("item", "stone_gem", "Gem", Material.STONE);
        assertEquals("STONE", block.get("material").getAsString());
        assertEquals("minecraft:block/stone", block.get("texture").getAsString());
        // The block template keeps its own texture and pickaxe tool when STONE is copied, and
        // gains no furniture section.
        JsonObject custom = MakerTemplates.item("block", "ore", "Ore", Material.STONE);
        assertEquals("minecraft:block/redstone_block", custom.get("texture").getAsString());
        assertEquals("pickaxe", custom.getAsJsonObject("block").get("tool").getAsString());
        assertFalse(custom.has("furniture"));
        assertEquals("openitems:armor/steel", MakerTemplates.item("armor", "armor/steel", "Steel", null)
                .getAsJsonObject("equipment").get("asset").getAsString());
        assertThrows(IllegalArgumentException.class, () -> MakerTemplates.item("food", "Bad Id", "x", null));
    }
}
