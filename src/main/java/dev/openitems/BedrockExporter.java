/*
 * Builds a Bedrock export bundle from a Java resource pack zip and a list of item descriptions.
 * export first checks the pack file's SHA-1 against the expected hash, loads every entry through
 * readZip and passes them to BedrockGeometry.compile. Each item, in id order, then gets a PNG
 * checked by validatePng, plus mapping, atlas and report entries. digestPack turns the finished
 * pack content into the manifest version. The pack is zipped into an .mcpack and bundled with
 * mappings, report, catalog and install notes into one zip, which is written atomically. Sorted
 * maps, sorted items, zero timestamps and name-based UUIDs keep identical input producing
 * identical bytes.
 */
package dev.openitems;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

final class BedrockExporter {
    private static final Gson JSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Components are deep-copied both when the record is built and when they are read, so JSON
     * held by a caller and JSON held by the record never share instances; components must be
     * non-null or deepCopy throws.
     */
    record Item(String id, String base, String texture, String name, boolean handheld,
                JsonObject components, boolean customGeometry, boolean equipment, String bedrockTexture) {
        Item {
            ContentIds.id(id); ContentIds.location(base); ContentIds.location(texture); components = components.deepCopy();
        }
        public JsonObject components() { return components.deepCopy(); }
    }

    /**
     * mapped counts items that got a texture and a mapping, while total counts every item passed
     * in; hash is the SHA-256 hex of the written zip and visualModels is the size of the catalog's
     * models object.
     */
    record Result(Path bundle, int mapped, int total, List<String> warnings, String hash, int visualModels) {}

    static Result export(Path folder, byte[] expectedJavaHash, List<Item> items) throws Exception {
        // A 20-byte hash becomes 40 hex characters, so the expected pack file is
        // generated/versions/<40 hex>.zip under folder.
        Path javaPack = folder.resolve("generated/versions/"
                + HexFormat.of().formatHex(expectedJavaHash) + ".zip");
        // The length check short-circuits before toRealPath; toRealPath resolves symlinks and
        // throws if the pack file does not exist, so a link pointing outside folder is rejected
        // here.
        if (expectedJavaHash.length != 20 || !javaPack.toRealPath().startsWith(folder.toRealPath())) {
            throw new IllegalArgumentException("Unsafe Java pack version");
        }
        MessageDigest sourceHash = MessageDigest.getInstance("SHA-1");
        // The whole file is streamed through the digest and discarded, so the SHA-1 is computed
        // without holding the pack in memory.
        try (InputStream source = new DigestInputStream(Files.newInputStream(javaPack), sourceHash)) {
            source.transferTo(OutputStream.nullOutputStream());
        }
        // MessageDigest.isEqual compares the full arrays in time independent of where they differ.
        if (!MessageDigest.isEqual(sourceHash.digest(), expectedJavaHash)) {
            throw new IllegalArgumentException("Java pack hash mismatch; rebuild before exporting");
        }
        Map<String, byte[]> javaAssets = readZip(javaPack);

        // A TreeMap keeps entries in path order, which digestPack and zip both rely on for
        // repeatable output.
        Map<String, byte[]> pack = new TreeMap<>();
        JsonObject mappings = new JsonObject();
        JsonObject atlas = new JsonObject();
        JsonArray statuses = new JsonArray();
        List<String> warnings = new ArrayList<>();
        int mapped = 0;

        BedrockGeometry.Result geometry = BedrockGeometry.compile(javaAssets);
        // Geometry assets go in first, so any later item texture, atlas or manifest at the same
        // path replaces them.
        pack.putAll(geometry.assets());
        warnings.addAll(geometry.warnings());
        geometry.catalog().addProperty("java_pack_sha1", HexFormat.of().formatHex(expectedJavaHash));

        Set<String> seen = new HashSet<>();
        Map<String, String> keys = new HashMap<>();
        // Sorting by id fixes the order of statuses and of each base's mapping array whatever the
        // input order; a repeated id aborts the whole export.
        for (Item item : items.stream().sorted(Comparator.comparing(Item::id)).toList()) {
            if (!seen.add(item.id())) throw new IllegalArgumentException(
                    "Duplicate Bedrock item " + item.id());
            JsonObject status = new JsonObject();
            // The status is added before the texture lookup, so every item appears in the report
            // whether it ends up mapped or not.
            status.addProperty("id", "openitems:" + item.id());
            statuses.add(status);

            byte[] image = null;
            // An explicit bedrockTexture file wins; otherwise a texture outside the minecraft
            // namespace is read from the Java pack, e.g. "foo:item/sword" becomes
            // assets/foo/textures/item/sword.png; a minecraft texture leaves image null.
            if (!item.bedrockTexture().isBlank()) {
                ContentIds.id(item.bedrockTexture());
                Path textures = folder.resolve("bedrock/textures");
                Path override = textures.resolve(item.bedrockTexture() + ".png");
                // Each check runs on real paths: the textures directory must resolve inside folder
                // and the file inside that directory, so symlinks cannot reach elsewhere; files
                // over 16 MiB are refused.
                if (!Files.isRegularFile(override) || !textures.toRealPath().startsWith(folder.toRealPath())
                        || !override.toRealPath().startsWith(textures.toRealPath())
                        || Files.size(override) > 16_777_216) {
                    throw new IllegalArgumentException("Missing/unsafe Bedrock texture bedrock/textures/"
                            + item.bedrockTexture() + ".png");
                }
                image = Files.readAllBytes(override);
            } else if (!item.texture().startsWith("minecraft:")) {
                String[] texture = item.texture().split(":", 2);
                image = javaAssets.get("assets/" + texture[0] + "/textures/" + texture[1] + ".png");
            }
            // Items without an image get no mapping and are not counted in mapped; they are
            // reported as vanilla_fallback and the loop moves on.
            if (image == null) {
                String message = item.id() + ": no exportable original PNG; retains vanilla Geyser rendering. Add bedrock.texture and an original PNG to map it.";
                warnings.add(message);
                status.addProperty("state", "vanilla_fallback");
                status.addProperty("reason", message);
                continue;
            }
            validatePng(image, item.id());
            String key = "oi_" + BedrockGeometry.key(item.id());
            // Distinct ids are guaranteed by seen, so a key already held by another id means
            // BedrockGeometry.key produced the same value for two ids, and the export stops.
            String previous = keys.putIfAbsent(key, item.id());
            if (previous != null && !previous.equals(item.id())) {
                throw new IllegalArgumentException("Bedrock item identifier hash collision");
            }
            // The atlas refers to the texture path without its extension, while the stored pack
            // entry has .png appended.
            String texturePath = "textures/openitems/" + key;
            pack.put(texturePath + ".png", image);
            JsonObject icon = new JsonObject();
            icon.addProperty("textures", texturePath);
            atlas.add(key, icon);

            JsonObject definition = new JsonObject();
            definition.addProperty("type", "definition");
            definition.addProperty("bedrock_identifier", "openitems:" + key);
            definition.addProperty("model", "openitems:" + item.id());
            definition.addProperty("display_name", item.name());
            JsonObject options = new JsonObject();
            options.addProperty("icon", key);
            options.addProperty("display_handheld", item.handheld());
            definition.add("bedrock_options", options);
            definition.add("components", item.components());
            // Mappings are grouped under the base item id; several items with the same base append
            // to one array in sorted id order.
            JsonArray base = mappings.has(item.base())
                ? mappings.getAsJsonArray(item.base()) : new JsonArray();
            base.add(definition); mappings.add(item.base(), base);
            mapped++;
            status.addProperty("state", "flat_item_mapped");
            if (item.customGeometry()) {
                warnings.add(item.id() + ": inventory icon exported; world 3D geometry requires "
                        + "the same-server bridge and a supported model in bridge-catalog.json; held 3D attachables are not converted.");
            }
            if (item.equipment()) warnings.add(item.id() + ": item mapping exported; worn custom equipment art is not converted.");
        }

        JsonObject atlasRoot = new JsonObject();
        atlasRoot.addProperty("resource_pack_name", "OpenItems");
        atlasRoot.addProperty("texture_name", "atlas.items");
        atlasRoot.add("texture_data", atlas);
        pack.put("textures/item_texture.json", bytes(atlasRoot));
        // Because the mappings JSON is hashed together with every pack file, changing any texture,
        // asset or mapping changes the version.
        byte[] packHash = digestPack(pack, bytes(mappings));
        JsonArray version = new JsonArray();
        // Three 16-bit numbers come from the first six hash bytes, big-endian; bytes 0x01 0x02
        // give 258, so each part falls in 0..65535.
        for (int i = 0; i < 3; i++) {
            version.add(((packHash[i * 2] & 255) << 8) | (packHash[i * 2 + 1] & 255));
        }
        JsonObject header = new JsonObject();
        header.addProperty("name", "OpenItems Bedrock Items");
        header.addProperty("description", "OpenItems item textures. See compatibility report for unsupported visuals.");
        // nameUUIDFromBytes gives the same name-based UUID on every export, so the pack keeps one
        // identity while only its version changes.
        header.addProperty("uuid", UUID.nameUUIDFromBytes(
                "dev.openitems.bedrock.header".getBytes(StandardCharsets.UTF_8)).toString());
        header.add("version", version);
        header.add("min_engine_version", JsonParser.parseString("[1,21,0]"));
        JsonObject module = new JsonObject();
        module.addProperty("type", "resources");
        module.addProperty("uuid", UUID.nameUUIDFromBytes(
                "dev.openitems.bedrock.resources".getBytes(StandardCharsets.UTF_8)).toString());
        // The module gets its own copy so header and module do not share one array instance.
        module.add("version", version.deepCopy());
        JsonArray modules = new JsonArray();
        modules.add(module);
        JsonObject manifest = new JsonObject();
        manifest.addProperty("format_version", 2);
        manifest.add("header", header);
        manifest.add("modules", modules);
        pack.put("manifest.json", bytes(manifest));

        JsonObject mappingRoot = new JsonObject();
        mappingRoot.addProperty("format_version", 2);
        mappingRoot.add("items", mappings);
        // This general warning is always added, after all item-specific warnings.
        warnings.add("Full compatibility is NOT certified: supported world models require "
                + "the same-Paper-server bridge and a restart. Held/worn 3D equipment, "
                + "bitmap fonts and custom audio are not converted. Test rendering, gameplay, native dialogs and controls on a real Bedrock client.");
        JsonObject report = new JsonObject();
        report.addProperty("java_pack_sha1", HexFormat.of().formatHex(expectedJavaHash));
        report.addProperty("mapped_items", mapped);
        report.addProperty("total_items", items.size());
        report.addProperty("full_compatibility", false);
        report.addProperty("world_models", geometry.catalog().getAsJsonObject("models").size());
        report.addProperty("world_renderer", "same_paper_server_experimental");
        report.add("items", statuses); report.add("warnings", JSON.toJsonTree(warnings));

        Map<String, byte[]> bundle = new TreeMap<>();
        // The .mcpack is itself a complete zip nested inside the bundle zip.
        bundle.put("OpenItems-items.mcpack", zip(pack));
        bundle.put("openitems_mappings.json", bytes(mappingRoot));
        bundle.put("compatibility-report.json", bytes(report));
        bundle.put("bridge-catalog.json", bytes(geometry.catalog()));
        bundle.put("INSTALL.txt", """
                OpenItems Bedrock export — experimental world renderer; full visual parity is not certified.
                Same Paper server: /oi bedrock install installs this export into the LOCAL Geyser directories. Fully restart Paper, then reconnect Bedrock clients. No companion extension or extra port is required.
                The same-server bridge requires Geyser API 2.11+ custom entity events. Check /oi bedrock status after restarting.
                Requires a current Geyser build supporting custom mapping format 2 (item_model matching; API introduced in 2.9.3).
                1. Back up Geyser configuration and stop the Geyser instance.
                2. Copy openitems_mappings.json into Geyser's custom_mappings/ directory.
                3. Copy OpenItems-items.mcpack into Geyser's packs/ directory.
                4. Enable gameplay.enable-custom-content in current Geyser config (older builds call this add-non-bedrock-items). Review force-resource-packs for your server policy.
                5. Start Geyser and reconnect Bedrock clients; inspect logs and accept the Bedrock pack.
                For proxy/standalone Geyser use ITS data directory, not Paper's OpenItems folder. The world renderer currently supports ONLY same-server Geyser-Spigot.
                Re-export after content changes; new mappings require full Geyser restart/reconnect, not /oi reload.
                Read compatibility-report.json. Missing original PNGs deliberately retain vanilla visuals.
                """.getBytes(StandardCharsets.UTF_8));

        byte[] zipped = zip(bundle);
        Path output = folder.resolve("generated/bedrock/OpenItems-bedrock.zip");
        // The walk goes from the output file up through each ancestor that still lies under
        // folder, folder included; paths that do not exist yet are not links and pass.
        for (Path ancestor = output; ancestor != null && ancestor.startsWith(folder);
                ancestor = ancestor.getParent()) {
            if (Files.isSymbolicLink(ancestor)) throw new IllegalArgumentException(
                    "Bedrock output path contains a symlink");
        }
        Files.createDirectories(output.getParent());
        // The temp file sits in the target directory so the atomic move stays on one file system;
        // readers never see a half-written zip, and finally removes the temp file if the write or
        // move fails.
        Path temp = Files.createTempFile(output.getParent(), ".bedrock-", ".tmp");
        try { Files.write(temp, zipped);
              Files.move(temp, output, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally { Files.deleteIfExists(temp); }
        // The returned hash is SHA-256 of the bundle bytes, separate from the SHA-1 that
        // identifies the source pack.
        return new Result(output, mapped, items.size(), List.copyOf(warnings),
                HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(zipped)),
                geometry.catalog().getAsJsonObject("models").size());
    }

    /**
     * Every file entry is loaded into a sorted map keyed by entry name; names that are absolute,
     * contain backslashes or have a ".." segment abort the read, and directory entries are
     * skipped.
     */
    private static Map<String, byte[]> readZip(Path path) throws Exception {
        Map<String, byte[]> entries = new TreeMap<>();
        long total = 0;
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(path))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
                String name = entry.getName();
                if (name.startsWith("/") || name.contains("\\")
                        || Arrays.asList(name.split("/", -1)).contains("..")) {
                    throw new IllegalArgumentException("Unsafe Java pack entry");
                }
                if (entry.isDirectory()) continue;
                // Reading one byte past the limit lets an oversized entry be detected without
                // reading all of it.
                byte[] value = zip.readNBytes(PackBuilder.MAX_ENTRY_BYTES + 1);
                total += value.length;
                // The count is checked before insertion, so the map never holds more than
                // MAX_ENTRIES entries; total sums bytes across all entries read so far.
                if (value.length > PackBuilder.MAX_ENTRY_BYTES || total > PackBuilder.MAX_TOTAL_BYTES || entries.size() >= PackBuilder.MAX_ENTRIES) {
                    throw new IllegalArgumentException("Java pack exceeds export limits");
                }
                // A name that appears twice in the archive is rejected rather than letting the
                // later entry win.
                if (entries.putIfAbsent(name, value) != null) {
                    throw new IllegalArgumentException("Duplicate Java pack entry " + name);
                }
            }
        }
        return entries;
    }

    /**
     * Only the first four signature bytes are checked; width and height are read big-endian from
     * the IHDR fields at offsets 16 and 20, which is why at least 24 bytes are required. A 16x16
     * icon gives getInt(16) = 16; values with the top bit set read as negative and fail the lower
     * bound.
     */
    private static void validatePng(byte[] image, String id) {
        if (image.length < 24 || image[0] != (byte) 0x89 || image[1] != 'P'
                || image[2] != 'N' || image[3] != 'G') {
            throw new IllegalArgumentException("Invalid Bedrock PNG for " + id);
        }
        ByteBuffer header = ByteBuffer.wrap(image);
        int width = header.getInt(16);
        int height = header.getInt(20);
        if (width < 1 || height < 1 || width > 4096 || height > 4096) {
            throw new IllegalArgumentException("Bedrock PNG dimensions must be 1..4096 for " + id);
        }
    }

    /**
     * Entries are fed in TreeMap key order, each name followed by its content, and the mappings
     * bytes come last.
     */
    private static byte[] digestPack(Map<String, byte[]> pack, byte[] mappings) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        for (Map.Entry<String, byte[]> entry : pack.entrySet()) {
            digest.update(entry.getKey().getBytes(StandardCharsets.UTF_8));
            digest.update(entry.getValue());
        }
        digest.update(mappings);
        return digest.digest();
    }

    private static byte[] bytes(JsonObject json) {
        return JSON.toJson(json).getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] zip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        long total = 0;
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // The entry count is checked before anything is written, so an oversized map fails
            // immediately.
            if (entries.size() > 10_000) throw new IOException("Bedrock export exceeds file limit");
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                total += entry.getValue().length;
                // Each entry may be at most 16 MiB and all entries together at most 128 MiB; the
                // total accumulates before the entry is written.
                if (entry.getValue().length > 16_777_216 || total > 134_217_728) {
                    throw new IOException("Bedrock export exceeds size limit");
                }
                ZipEntry file = new ZipEntry(entry.getKey());
                file.setTime(0); // canonical deterministic archive
                zip.putNextEntry(file);
                zip.write(entry.getValue());
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /**
     * Private constructor; the class offers only static methods.
     */
    private BedrockExporter() {}
}
