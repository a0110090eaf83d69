/*
 * Unit tests that call PackBuilder.validate and PackBuilder.build with a JUnit temporary directory
 * as the data root, so no server runs. The zip helper writes archives into pack/merge, and fails
 * validates one extra in-memory file and returns the error message. The tests cover how merged
 * archives combine with local assets, checks that referenced assets exist, and builds that are
 * stable for the same content. Each call passes 88 and "t" unchanged, and 87 is refused with
 * IllegalArgumentException.
 */
package dev.openitems;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PackBuilderTest {
    @TempDir Path root;

    /**
     * Takes arguments in pairs, entry path then entry text, so an odd count fails on the missing
     * text. Files.newOutputStream truncates an existing archive, which lets a test replace c.zip
     * under the same name.
     */
    private void zip(String name, String... pathThenText) throws Exception {
        Files.createDirectories(root.resolve("pack/merge"));
        try (var out = new ZipOutputStream(Files.newOutputStream(root.resolve("pack/merge/" + name)))) {
            for (int i = 0; i < pathThenText.length; i += 2) { out.putNextEntry(new ZipEntry(pathThenText[i])); out.write(pathThenText[i + 1].getBytes()); }
        }
    }

    /**
     * Validates with no assets and a single extra file given as a path-to-bytes map, and returns
     * the message of whatever exception is thrown.
     */
    private String fails(String path, String json) {
        return assertThrows(Exception.class, () -> PackBuilder.validate(root, List.of(), 88, "t", Map.of(path, json.getBytes()))).getMessage();
    }

    /**
     * a.zip and b.zip hold the same en_us.json bytes and do not conflict, and the local file beats
     * both with a warning. With the local file gone, a third archive holding different content
     * conflicts, and an entry path that climbs out with .. is refused.
     */
    @Test void mergedArchivesConflictOrAreOverriddenByLocalAssets() throws Exception {
        zip("a.zip", "assets/x/lang/en_us.json", "{}", "pack.png", "png", "data/ignored.txt", "x");
        zip("b.zip", "assets/x/lang/en_us.json", "{}");
        Files.createDirectories(root.resolve("pack/assets/x/lang"));
        Files.writeString(root.resolve("pack/assets/x/lang/en_us.json"), "{\"a\":\"b\"}");
        PackBuilder.Report report = PackBuilder.validate(root, List.of(), 88, "t");
        assertEquals(List.of("Local asset overrides merged asset: assets/x/lang/en_us.json"), report.warnings());
        assertEquals(3, report.files(), "lang, pack.png and pack.mcmeta; data/ is left out");
        Files.delete(root.resolve("pack/assets/x/lang/en_us.json"));
        zip("c.zip", "assets/x/lang/en_us.json", "{\"c\":1}");
        // c.zip holds {"c":1} against {} in a.zip and b.zip, and no local file now overrides them.
        assertTrue(assertThrows(Exception.class, () -> PackBuilder.validate(root, List.of(), 88, "t")).getMessage().contains("Conflicting merged asset"));
        zip("c.zip", "assets/../evil.json", "{}");
        assertTrue(assertThrows(Exception.class, () -> PackBuilder.validate(root, List.of(), 88, "t")).getMessage().contains("Unsafe pack path"));
        assertThrows(IllegalArgumentException.class, () -> PackBuilder.validate(root, List.of(), 87, "t"));
    }

    @Test void referencesToOwnAssetsMustExist() throws Exception {
        // Each case names an openitems asset that is not in the pack: a model parent, a sound, a
        // font file and an equipment layer texture. The messages show the font file's .png dropped
        // and the equipment texture looked up under textures/entity/equipment/humanoid.
        assertTrue(fails("assets/openitems/models/item/a.json", "{\"parent\":\"openitems:item/base\"}").contains("Missing models asset: openitems:item/base"));
        assertTrue(fails("assets/openitems/sounds.json", "{\"s\":{\"sounds\":[{\"name\":\"openitems:boom\"}]}}").contains("Missing sounds asset"));
        assertTrue(fails("assets/openitems/font/f.json", "{\"providers\":[{\"file\":\"openitems:font/a.png\"}]}").contains("Missing textures asset: openitems:font/a"));
        String armor = "{\"layers\":{\"humanoid\":[{\"texture\":\"openitems:ruby\"}]}}";
        assertTrue(fails("assets/openitems/equipment/r.json", armor).contains("Missing textures/entity/equipment/humanoid asset"));
        // JSON that is an array and not an object fails with a message starting with the file path
        // and a colon.
        assertTrue(fails("assets/openitems/models/item/a.json", "[]").startsWith("assets/openitems/models/item/a.json:"));
        // Passes once the equipment texture exists, even though the item/generated parent and the
        // #all texture are not in the pack.
        PackBuilder.validate(root, List.of(), 88, "t", Map.of("assets/openitems/equipment/r.json", armor.getBytes(),
            "assets/openitems/textures/entity/equipment/humanoid/ruby.png", new byte[1],
            "assets/openitems/models/item/a.json", "{\"parent\":\"item/generated\",\"textures\":{\"layer0\":\"#all\"}}".getBytes()));
        // An Asset whose texture is in the openitems namespace needs that texture in the pack.
        assertTrue(assertThrows(Exception.class, () -> PackBuilder.validate(root, List.of(new PackBuilder.Asset("gem", "openitems:item/gem", false)), 88, "t"))
            .getMessage().contains("Missing textures asset: openitems:item/gem"));
    }

    /**
     * Two builds of the same content give the same hash. The zip is named after that hash under
     * generated/versions, resource-pack.sha1 holds the hash plus a newline, and no .tmp file is
     * left in generated.
     */
    @Test void sameContentGivesTheSameZipAndLeavesNoTempFiles() throws Exception {
        List<PackBuilder.Asset> gem = List.of(new PackBuilder.Asset("gem", "minecraft:item/emerald", true));
        PackBuilder.Built first = PackBuilder.build(root, gem, 88, "t");
        assertEquals(first.hash(), PackBuilder.build(root, gem, 88, "t").hash());
        assertEquals(root.resolve("generated/versions/" + first.hash() + ".zip"), first.path());
        assertEquals(first.hash() + "\n", Files.readString(root.resolve("generated/resource-pack.sha1")));
        try (var files = Files.list(root.resolve("generated"))) { assertEquals(List.of(), files.filter(p -> p.toString().endsWith(".tmp")).toList()); }
    }
}
