/*
 * Runs the import and Bedrock export commands on the shared test server. samples writes one small
 * source tree per supported format under imports/. Each test checks the counts in the Imported
 * reply and the files produced, and clean removes the import, output, item and report files
 * afterwards. The export test unzips the Bedrock bundle and the pack inside it, and cross-checks
 * the report, mappings, textures and models against each other and the reply text.
 */
package dev.openitems;

import static dev.openitems.TestServer.await;
import static dev.openitems.TestServer.data;
import static dev.openitems.TestServer.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;

class ImportExportTest {
    /** Everything the import tests write, removed again so the shared content stays as it was. */
    private final List<Path> written = new ArrayList<>();

    /**
     * Writes a file under the data folder, creating its parents. A Path argument is copied;
     * anything else is cast to String and written as text. Files.copy without options fails if the
     * target already exists.
     */
    private Path write(String file, Object content) throws IOException {
        Path path = data().resolve(file);
        Files.createDirectories(path.getParent());
        if (content instanceof Path source) Files.copy(source, path); else Files.writeString(path, (String) content);
        return path;
    }

    private void samples() throws IOException {
        // ruby.png and the cart model serve as content for every sample asset.
        Path png = data().resolve("pack/assets/openitems/textures/item/ruby.png"), model = data().resolve("examples/models/cart.bbmodel");
        // Each sample uses its format's own layout and field names, with names ending in 15 that
        // clean later removes by those names.
        write("imports/ia15/contents/gems/configs/items.yml", "info: {namespace: iagems15}\nitems:\n  topaz:\n    display_name: '&6Topaz'\n    resource: {material: PAPER, generate: true, textures: [item/topaz]}\n");
        write("imports/ia15/contents/gems/resourcepack/assets/iagems15/textures/item/topaz.png", png);
        write("imports/nexo15/items/gems.yml", "jade:\n  itemname: <green>Jade\n  material: PAPER\n  Pack: {textures: ['nexogems15:item/jade']}\n");
        write("imports/nexo15/pack/assets/nexogems15/textures/item/jade.png", png);
        write("imports/oraxen15/items/gems.yml", "onyx:\n  displayname: '&8Onyx'\n  material: COAL\n");
        write("imports/ce15/resources/gems/configuration/items.yml", "items:\n  'cegems15:opal':\n    material: paper\n    data: {item-name: <aqua>Opal, lore: [Milky]}\n    model: {path: 'cegems15:item/opal'}\n");
        // The CraftEngine model points at vanilla paper, which then shows up as the imported
        // item's texture.
        write("imports/ce15/resources/gems/resourcepack/assets/cegems15/models/item/opal.json", "{\"parent\":\"minecraft:item/generated\",\"textures\":{\"layer0\":\"minecraft:item/paper\"}}");
        write("imports/me15/blueprints/golem.bbmodel", model);
        write("imports/me15/config.yml", "options: {}\n");
        write("imports/bm15/models/statue.bbmodel", model);
    }

    /**
     * Returns the first logged line starting with Imported after the command.
     */
    private static String imported(String command) {
        run(command);
        return await("Imported ");
    }

    @Test void importEachFormat() throws Exception {
        try {
            samples();
            // The ItemsAdder topaz imports with its texture and no warnings, and its &6 name
            // becomes <gold>.
            assertTrue(imported("oi import itemsadder ia15").startsWith("Imported 1 items, 1 assets. 0 warnings"));
            assertTrue(imported("oi import nexo nexo15").startsWith("Imported 1 items, 1 assets."));
            // The Oraxen onyx has no texture, so its one asset is a model generated under
            // openitems/models/item/oraxen15.
            assertTrue(imported("oi import oraxen oraxen15").startsWith("Imported 1 items, 1 assets. 1 warnings"));
            // The CraftEngine opal counts two assets: its copied model and one generated under
            // openitems/models/item/cegems15.
            assertTrue(imported("oi import craftengine ce15").startsWith("Imported 1 items, 2 assets."));
            // The model formats import no items, only the .bbmodel, with warnings left for the
            // rest.
            assertTrue(imported("oi import modelengine me15").startsWith("Imported 0 items, 1 assets. 2 warnings"));
            assertTrue(imported("oi import bettermodel bm15").startsWith("Imported 0 items, 1 assets. 1 warnings"));
            for (String file : new String[] {"pack/assets/iagems15/textures/item/topaz.png", "pack/assets/nexogems15/textures/item/jade.png",
                "pack/assets/openitems/models/item/oraxen15/onyx.json", "pack/assets/cegems15/models/item/opal.json",
                "pack/assets/openitems/models/item/cegems15/opal.json", "models/me15/golem.bbmodel", "models/bm15/statue.bbmodel"})
                assertTrue(Files.exists(data().resolve(file)), file);
            assertTrue(Files.readString(data().resolve("items/imported-ia15.yml")).contains("iagems15/topaz:\n    material: PAPER\n    name: <gold>Topaz"));
            assertTrue(Files.readString(data().resolve("items/imported-ce15.yml")).contains("texture: minecraft:item/paper"));
            assertTrue(Files.readString(data().resolve("generated/import-report-nexo15.json")).contains("\"nexo15/jade\""));
            // The whole data folder, imports included, must still validate.
            run("oi validate");
            await("Validation passed");
        } finally {
            clean();
        }
    }

    @Test void importRefusesWhatItCannotDoSafely() throws Exception {
        try {
            run("oi import mcmodels");
            // An unknown format makes the command list the supported ones.
            await("Formats: bettermodel, craftengine, itemsadder, modelengine, nexo, oraxen");
            run("oi import nexo missing15");
            await("Put the exported content under imports/missing15 first");
            write("imports/nexo15/gems.yml", "jade:\n  material: PAPER\n");
            imported("oi import nexo nexo15");
            imported("oi import nexo nexo15"); // the same result again is allowed
            // A changed material would change the output file, so the next import is refused and
            // the earlier PAPER file stays.
            write("imports/nexo15/gems.yml", "jade:\n  material: STICK\n");
            run("oi import nexo nexo15");
            await("Import would overwrite ");
            assertTrue(Files.readString(data().resolve("items/imported-nexo15.yml")).contains("PAPER"));
        } finally {
            clean();
        }
    }

    @Test void bedrockExportAndStatus() throws Exception {
        run("oi bedrock export");
        String done = await("Exported ");
        // unzip returns a TreeMap, so the expected entry names are listed in sorted order.
        Map<String, byte[]> bundle = unzip(Files.readAllBytes(data().resolve("generated/bedrock/OpenItems-bedrock.zip")));
        assertEquals(List.of("INSTALL.txt", "OpenItems-items.mcpack", "bridge-catalog.json", "compatibility-report.json", "openitems_mappings.json"), List.copyOf(bundle.keySet()));
        JsonObject report = JsonParser.parseString(new String(bundle.get("compatibility-report.json"))).getAsJsonObject();
        String sha1 = Files.readString(data().resolve("generated/resource-pack.sha1")).trim();
        assertEquals(sha1, report.get("java_pack_sha1").getAsString());
        int mapped = report.get("mapped_items").getAsInt(), total = report.get("total_items").getAsInt();
        // The reply must quote the same mapped, total and world-model counts as the report.
        assertTrue(done.startsWith("Exported " + mapped + "/" + total + " item mappings and " + report.get("world_models").getAsInt() + " world model"), done);
        // The ruby is listed under its base item minecraft:emerald with model openitems:ruby. Its
        // icon name must match a texture file in the pack and appear in item_texture.json.
        JsonObject ruby = JsonParser.parseString(new String(bundle.get("openitems_mappings.json"))).getAsJsonObject()
            .getAsJsonObject("items").getAsJsonArray("minecraft:emerald").get(0).getAsJsonObject();
        assertEquals("openitems:ruby", ruby.get("model").getAsString());
        String icon = ruby.getAsJsonObject("bedrock_options").get("icon").getAsString();
        Map<String, byte[]> pack = unzip(bundle.get("OpenItems-items.mcpack"));
        assertTrue(pack.containsKey("manifest.json") && pack.containsKey("textures/openitems/" + icon + ".png"));
        assertTrue(new String(pack.get("textures/item_texture.json")).contains(icon));
        // At least one entity geometry exists for world models, and the catalog names the cart
        // model.
        assertTrue(pack.keySet().stream().anyMatch(name -> name.startsWith("models/entity/openitems/") && name.endsWith(".geo.json")));
        assertTrue(new String(bundle.get("bridge-catalog.json")).contains("\"openitems:model/cart/"));

        run("oi bedrock status");
        // Status repeats the figures from the last export.
        await("Last item export: " + mapped + "/" + total + " mapped");
    }

    /**
     * Reads every entry of the archive into a map sorted by name.
     */
    private static Map<String, byte[]> unzip(byte[] zip) throws IOException {
        Map<String, byte[]> entries = new TreeMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) entries.put(entry.getName(), in.readAllBytes());
        }
        return entries;
    }

    private void clean() throws IOException {
        // First the output folders the imports created, including the nexo15 model folder.
        for (String name : new String[] {"models/me15", "models/bm15", "pack/assets/iagems15", "pack/assets/nexogems15", "pack/assets/cegems15",
            "pack/assets/openitems/models/item/oraxen15", "pack/assets/openitems/models/item/cegems15", "pack/assets/openitems/models/item/nexo15"}) delete(data().resolve(name));
        // Then, for each sample format, its input folder, its item file and its report.
        for (String folder : new String[] {"ia15", "nexo15", "oraxen15", "ce15", "me15", "bm15"}) {
            delete(data().resolve("imports/" + folder));
            Files.deleteIfExists(data().resolve("items/imported-" + folder + ".yml"));
            Files.deleteIfExists(data().resolve("generated/import-report-" + folder + ".json"));
        }
    }

    private static void delete(Path root) throws IOException {
        // Reverse order of the walked paths puts each directory after its contents, so each one is
        // empty when it is deleted.
        if (!Files.exists(root)) return;
        try (Stream<Path> paths = Files.walk(root)) {
            for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) Files.delete(path);
        }
    }
}
