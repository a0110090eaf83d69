/*
 * Calls ContentImporter.run on a temp data folder with sources placed under imports/. One test
 * shows that a clash fails the whole import before anything is written. The other shows old-format
 * fields being converted while unsupported ones come back as warnings.
 */
package dev.openitems;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ContentImporterTest {
    @TempDir Path folder;

    private void write(String file, String text) throws Exception {
        Files.writeString(Files.createDirectories(folder.resolve("imports/" + file).getParent()).resolve(Path.of(file).getFileName()), text);
    }

    @Test void collisionsAbortTheWholeImport() throws Exception {
        // The gems:ruby and ruby keys both become gems/ruby inside the gems import, so the import
        // is refused as a duplicate.
        write("gems/items.yml", "items:\n  'gems:ruby': {material: PAPER}\n  ruby: {material: STICK}\n");
        write("gems/a/assets/gems/textures/item/ruby.png", "one");
        assertEquals("Duplicate imported item gems/ruby", assertThrows(IllegalArgumentException.class,
                () -> ContentImporter.run(folder, "craftengine", "gems")).getMessage());
        write("gems/items.yml", "items:\n  ruby: {material: STICK}\n");
        // Folders a and b now each hold a ruby.png with different content for the same
        // destination, which is a second kind of clash.
        write("gems/b/assets/gems/textures/item/ruby.png", "two");
        assertEquals("Conflicting import destination ruby.png", assertThrows(IllegalArgumentException.class,
                () -> ContentImporter.run(folder, "craftengine", "gems")).getMessage());
        // Neither failed run created the pack, items or generated folders.
        assertFalse(Files.exists(folder.resolve("pack")) || Files.exists(folder.resolve("items")) || Files.exists(folder.resolve("generated")));
    }

    @Test void legacyNamesAreConvertedAndUnknownFieldsReported() throws Exception {
        // An old-style entry with a lowercase material, a section-sign colour code, a glow flag
        // and data fields; recipes sits beside it at the top level.
        write("old/items.yml", "recipes: {}\nwand:\n  material: stick\n  displayname: '§cWand'\n  glow: true\n  data: {item-name: x, tint: 3}\n");
        write("old/myassets/wand.png", "not an asset");
        var report = ContentImporter.run(folder, "oraxen", "old");
        assertEquals(List.of(1, 1), List.of(report.items(), report.assets()), "only the inferred model; myassets/ is no asset folder");
        String items = Files.readString(folder.resolve("items/imported-old.yml"));
        // The section-sign red code becomes <red>, and with no texture given the entry uses the
        // stick's vanilla texture.
        assertTrue(items.contains("material: STICK") && items.contains("name: <red>Wand") && items.contains("texture: minecraft:item/stick"), items);
        for (String warning : List.of("old/wand: field 'glow' requires manual migration", "old/wand: data.tint requires manual migration",
                "items.yml: top-level recipes is not converted", "items.yml/recipes: no supported material field"))
            assertTrue(report.warnings().stream().anyMatch(line -> line.startsWith(warning)), warning + " in " + report.warnings());
    }
}
