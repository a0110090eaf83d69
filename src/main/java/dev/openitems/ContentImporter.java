/*
 * Converts exported content from another item plugin's layout into this plugin's folders. It walks
 * imports/<name> and copies anything under an assets/ path segment into pack/, and copies .bbmodel
 * files into models/. YAML item definitions become an items/imported-<name>.yml file plus
 * parent-only item model JSON files. Every output is first staged in memory through add, which
 * enforces size limits and rejects two different contents for one path. Nothing is written until
 * all destinations pass the folder-escape, symlink and overwrite checks, and files created by a
 * failed write are deleted again.
 */
package dev.openitems;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

final class ContentImporter {
    /**
     * Result of run: items is the number of distinct imported ids, and assets counts copied asset
     * files, .bbmodel files and generated model JSON files together. report is where the JSON
     * summary was written.
     */
    record Report(String format, int items, int assets, List<String> warnings, Path report) {}

    private static final Set<String> FORMATS = Set.of("itemsadder", "nexo", "oraxen", "craftengine",
            "modelengine", "bettermodel");

    /**
     * format must match an entry of FORMATS exactly, since the lookup is case-sensitive.
     */
    static Report run(Path folder, String format, String name) throws Exception {
        if (!FORMATS.contains(format)) {
            throw new IllegalArgumentException("Formats: " + String.join(", ", new TreeSet<>(FORMATS)));
        }
        // The return value is ignored, so this call matters only for whatever checking
        // ContentIds.id applies to the name.
        ContentIds.id(name);
        // Both sides go through toRealPath, so a name with ../ or a symlinked folder that resolves
        // outside imports/ is refused. isDirectory is tested first, so toRealPath only runs on a
        // path that exists.
        Path source = folder.resolve("imports/" + name).normalize();
        if (!Files.isDirectory(source) || !source.toRealPath().startsWith(
                folder.resolve("imports").toRealPath()))
            throw new IllegalArgumentException("Put the exported content under imports/" + name
                    + " first");

        // Insertion order is kept, so the checks and the writes below follow the order the files
        // were visited in, with the report added last.
        Map<Path, byte[]> outputs = new LinkedHashMap<>();
        List<String> warnings = new ArrayList<>();
        YamlConfiguration converted = new YamlConfiguration();
        Set<String> ids = new HashSet<>();
        int assets = 0;
        List<Path> files;
        try (Stream<Path> paths = Files.walk(source)) {
            // Sorting makes the order of warnings, and which of two duplicate ids is reported, the
            // same on every run.
            files = paths.filter(Files::isRegularFile).sorted().toList();
        }
        // The file count is limited before any file content is read.
        if (files.size() > 10_000) throw new IllegalArgumentException("Import exceeds 10000 files");

        long total = 0;
        for (Path file : files) {
            // Each file is resolved again, so a symlink inside the import tree that points
            // elsewhere is refused. 16 << 20 is 16 MiB per file, and the running total below is
            // capped at 128 << 20, which is 128 MiB.
            if (!file.toRealPath().startsWith(source.toRealPath()) || Files.size(file) > (16 << 20))
                throw new IllegalArgumentException("Unsafe/oversized import file " + file.getFileName());
            total += Files.size(file);
            if (total > (128 << 20)) throw new IllegalArgumentException("Import exceeds 128 MiB");
            // Backslashes are turned into slashes so that Windows separators still match
            // "assets/".
            String relative = source.relativize(file).toString().replace('\\', '/');
            int assetStart = relative.indexOf("assets/");
            // assets/ must begin a path segment. In "pack1/assets/ns/a.png" the match at index 6
            // follows '/', so the file lands at pack/assets/ns/a.png. In "myassets/a.png" the
            // match follows 'y', so that file is not treated as an asset.
            if (assetStart >= 0 && (assetStart == 0 || relative.charAt(assetStart - 1) == '/')) {
                String assetPath = relative.substring(assetStart);
                if (assetPath.contains("../") || assetPath.contains("//"))
                    throw new IllegalArgumentException("Unsafe imported asset path");
                add(outputs, folder.resolve("pack/" + assetPath), Files.readAllBytes(file));
                assets++;
            } else if (relative.endsWith(".bbmodel")) {
                String filename = file.getFileName().toString();
                // Drops the 8-character ".bbmodel" suffix, so "Dragon.bbmodel" is checked as
                // "Dragon".
                String model = ContentIds.id(filename.substring(0, filename.length() - 8));
                // Slashes in the import name become underscores, so an import named "packs/a"
                // writes to models/packs_a/.
                add(outputs, folder.resolve("models/" + name.replace('/', '_')
                        + "/" + model + ".bbmodel"), Files.readAllBytes(file));
                assets++;
                warnings.add(relative + ": imported Blockbench source; supported cubes/keyframes will be validated on reload. Behaviors and world placements are not imported.");
            } else if (relative.endsWith(".yml") || relative.endsWith(".yaml")) {
                // YAML from these two engines is skipped with a warning, and only their .bbmodel
                // files are carried over.
                if (format.equals("modelengine") || format.equals("bettermodel")) {
                    warnings.add(relative + ": engine-specific runtime configuration is not imported; .bbmodel sources are handled separately.");
                    continue;
                }
                YamlConfiguration yaml = new YamlConfiguration();
                yaml.load(file.toFile());
                // Without info.namespace, the namespace is the import name with underscores, for
                // example "packs_a".
                String namespace = yaml.getString("info.namespace",
                        name.replace('/', '_'));
                ConfigurationSection items = yaml.getConfigurationSection("items");
                // In these two formats the items may sit at the top level of the file, so the
                // whole document is read as the items section.
                if (items == null && (format.equals("nexo") || format.equals("oraxen")))
                    items = yaml;
                if (items == null) {
                    warnings.add(relative + ": no static items mapping; recipes, block mechanics and other content require review.");
                    continue;
                }
                for (String external : items.getKeys(false)) {
                    ConfigurationSection item = items.getConfigurationSection(external);
                    // Top-level keys whose values are not sections, such as plain strings, are
                    // skipped without a warning.
                    if (item == null) continue;
                    String material = item.getString("material",
                            item.getString("resource.material", ""));
                    if (material.isBlank()) {
                        warnings.add(relative + "/" + external + ": no supported material field; definition was not imported.");
                        continue;
                    }
                    // "ns:sword" becomes "ns/sword", and "sword" in namespace "pack" becomes
                    // "pack/sword". A duplicate in any file aborts the whole import before
                    // anything is written.
                    String id = external.contains(":") ? external.replace(':', '/')
                            : namespace + "/" + external;
                    ContentIds.id(id);
                    if (!ids.add(id)) throw new IllegalArgumentException("Duplicate imported item " + id);
                    String target = "items." + id;
                    // The value is upper-cased before the prefix is stripped, which is why the
                    // match uses "MINECRAFT:". So "minecraft:diamond_sword" becomes
                    // "DIAMOND_SWORD".
                    converted.set(target + ".material", material.toUpperCase(Locale.ROOT)
                            .replace("MINECRAFT:", ""));
                    // Four display keys are tried in turn, and the external key itself is the last
                    // fallback.
                    String display = item.getString("display_name", item.getString("displayname",
                            item.getString("itemname", item.getString("data.item-name", external))));
                    // Legacy colour codes are rewritten: § is first turned into &, then the string
                    // is parsed as legacy-ampersand text and re-serialized as MiniMessage tags.
                    if (display.contains("&") || display.contains("§"))
                        display = MiniMessage.miniMessage().serialize(
                                LegacyComponentSerializer.legacyAmpersand()
                                        .deserialize(display.replace('§', '&')));
                    converted.set(target + ".name", display);
                    // Lore comes from lore or else from data.lore, and is written only when
                    // non-empty.
                    List<String> lore = item.getStringList("lore");
                    if (lore.isEmpty()) lore = item.getStringList("data.lore");
                    if (!lore.isEmpty()) converted.set(target + ".lore", lore);
                    converted.set(target + ".unbreakable", item.getBoolean("unbreakable",
                            item.getBoolean("data.unbreakable", false)));

                    // The texture comes from the resource.textures list, then the Pack.textures
                    // list, then the single Pack.textures.layer0 string. Only the first list entry
                    // is used.
                    List<String> textures = item.getStringList("resource.textures");
                    if (textures.isEmpty()) textures = item.getStringList("Pack.textures");
                    String texture = textures.isEmpty()
                            ? item.getString("Pack.textures.layer0", "")
                            : textures.getFirst();
                    if (!texture.isBlank()) {
                        // A texture without a colon gets the namespace prefix, so "item/sword"
                        // becomes "pack:item/sword".
                        converted.set(target + ".texture", ContentIds.location(
                                texture.contains(":") ? texture : namespace + ":" + texture));
                    } else {
                        // No texture declared: fall back to the vanilla item texture of the material.
                        converted.set(target + ".texture", "minecraft:item/"
                                + material.toLowerCase(Locale.ROOT).replace("minecraft:", ""));
                        warnings.add(id + ": inferred a vanilla item texture; verify special materials or supply a custom model.");
                    }

                    // The model path is looked up under resource.model_path, Pack.model and
                    // model.path. If neither a model nor a texture is given, the vanilla item
                    // model of the material becomes the parent. If only a texture is given, no
                    // model file is made.
                    String model = item.getString("resource.model_path",
                            item.getString("Pack.model", item.getString("model.path", "")));
                    if (model.isBlank() && texture.isBlank())
                        model = "minecraft:item/" + material.toLowerCase(Locale.ROOT)
                                .replace("minecraft:", "");
                    if (!model.isBlank()) {
                        String location = ContentIds.location(model.contains(":")
                                ? model : namespace + ":" + model);
                        // The generated model only names a parent. It is written under the
                        // openitems namespace at the id's path, for example
                        // pack/assets/openitems/models/item/pack/sword.json.
                        String json = "{\"parent\":" + ContentIds.quote(location) + "}";
                        add(outputs, folder.resolve("pack/assets/openitems/models/item/" + id + ".json"),
                                json.getBytes(StandardCharsets.UTF_8));
                        assets++;
                    }

                    // Any key outside the recognised list is reported as a warning and not copied
                    // over.
                    for (String field : item.getKeys(false)) {
                        if (!Set.of("material", "resource", "display_name", "displayname",
                                "itemname", "lore", "unbreakable", "Pack", "data", "model")
                                .contains(field))
                            warnings.add(id + ": field '" + field + "' requires manual migration; no equivalent was assumed.");
                    }
                    // Keys under data get the same treatment, except the three that are read
                    // above.
                    if (item.isConfigurationSection("data"))
                        for (String field : item.getConfigurationSection("data").getKeys(false))
                            if (!Set.of("item-name", "lore", "unbreakable").contains(field))
                                warnings.add(id + ": data." + field + " requires manual migration.");
                }
                // These top-level sections each produce one warning per file in which they appear.
                for (String field : yaml.getKeys(false))
                    if (Set.of("recipes", "furniture", "blocks", "worlds", "entities", "models")
                            .contains(field))
                        warnings.add(relative + ": top-level " + field + " is not converted automatically.");
            }
        }

        // The items file is staged only when at least one id was imported. The report is always
        // produced.
        if (!ids.isEmpty()) add(outputs, folder.resolve("items/imported-"
                + name.replace('/', '_') + ".yml"), converted.saveToString().getBytes(StandardCharsets.UTF_8));
        Path report = folder.resolve("generated/import-report-" + name.replace('/', '_') + ".json");
        JsonObject json = new JsonObject();
        json.addProperty("format", format);
        // The TreeSet sorts the ids in the report alphabetically.
        json.add("imported_ids", new Gson().toJsonTree(new TreeSet<>(ids)));
        json.addProperty("items", ids.size());
        json.addProperty("assets", assets);
        json.add("warnings", new Gson().toJsonTree(warnings));
        // The report is put into the map directly rather than through add.
        outputs.put(report, new GsonBuilder().setPrettyPrinting().create().toJson(json)
                .getBytes(StandardCharsets.UTF_8));

        // Checking phase, done before any write. normalize catches targets that lie outside the
        // folder as written, and the inner loop walks from the target up to the folder, refusing a
        // symlink at any level, the target included.
        for (Path target : outputs.keySet()) {
            if (!target.normalize().startsWith(folder.normalize()))
                throw new IllegalArgumentException("Import destination escapes data folder");
            for (Path parent = target; parent != null && parent.startsWith(folder);
                 parent = parent.getParent()) {
                if (Files.isSymbolicLink(parent))
                    throw new IllegalArgumentException("Import destination contains a symlink: " + parent.getFileName());
            }
        }
        // An existing file with identical bytes is accepted and left untouched, so running the
        // same import again succeeds. Different content aborts the import with nothing written.
        for (var output : outputs.entrySet()) {
            if (Files.exists(output.getKey()) && !Arrays.equals(Files.readAllBytes(output.getKey()),
                    output.getValue()))
                throw new IllegalArgumentException("Import would overwrite "
                        + folder.relativize(output.getKey()) + "; use another import folder name or resolve it first");
        }
        // Only files created by this run are recorded, so a rollback never deletes files that were
        // already there. CREATE_NEW fails if a file appears after the check, which also triggers
        // the rollback. Directories created here are left in place.
        List<Path> created = new ArrayList<>();
        try {
            for (var output : outputs.entrySet())
                if (!Files.exists(output.getKey())) {
                    Files.createDirectories(output.getKey().getParent());
                    Files.write(output.getKey(), output.getValue(), StandardOpenOption.CREATE_NEW);
                    created.add(output.getKey());
                }
        } catch (Exception error) {
            for (Path path : created) Files.deleteIfExists(path);
            throw error;
        }
        // List.copyOf gives the caller an unmodifiable snapshot of the warnings.
        return new Report(format, ids.size(), assets, List.copyOf(warnings), report);
    }

    /**
     * Staging rule: each entry may be at most 16 MiB, and all staged bytes together at most 128
     * MiB; the total is summed again on every call. Paths are normalized, and the same bytes
     * staged twice for one path are accepted, while different bytes throw.
     */
    private static void add(Map<Path, byte[]> outputs, Path path, byte[] bytes) {
        if (bytes.length > (16 << 20) || outputs.values().stream().mapToLong(value -> value.length).sum() + bytes.length > (128 << 20))
            throw new IllegalArgumentException("Converted import exceeds asset limits");
        byte[] previous = outputs.putIfAbsent(path.normalize(), bytes);
        if (previous != null && !Arrays.equals(previous, bytes))
            throw new IllegalArgumentException("Conflicting import destination " + path.getFileName());
    }

    /**
     * Only the static entry point is used, so there are no instances.
     */
    private ContentImporter() {
    }
}
