/*
 * Reads a Bedrock bundle zip into memory under entry-count and size limits, and takes three
 * required entries from it. It then rewrites Geyser's config.yml to enable custom items. Every
 * target is checked to stay inside its root with no symbolic links, and each existing file is
 * copied to a fresh backup folder. The targets are then written in insertion order, each through a
 * temporary file and an atomic move. If any write fails, the files already written are restored or
 * deleted in reverse order and the error is rethrown.
 */
package dev.openitems;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/// Strictly validates and transactionally installs Bedrock resources.
final class BedrockInstaller {
    static void install(Path openitems, Path geyser, Path packs, Path bundle) throws Exception {
        // Normalizing all three roots lets the `startsWith` checks here, in `safe` and in the root
        // choice below compare paths in the same form.
        openitems = openitems.toAbsolutePath().normalize();
        geyser = geyser.toAbsolutePath().normalize(); packs = packs.toAbsolutePath().normalize();
        // The real pack folder is compared against the real path of the Geyser folder, so a Geyser
        // folder reached through a link still has to hold the pack folder.
        if (!packs.toRealPath().startsWith(geyser.toRealPath())) throw new IllegalArgumentException("Geyser pack directory must be inside its data folder");
        // Entries are keyed by their exact entry name, so a required file is found only if it sits
        // at the top level of the zip.
        Map<String, byte[]> files = new HashMap<>(); long total = 0;
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(bundle))) {
            ZipEntry e; int count = 0;
            while ((e = zip.getNextEntry()) != null) {
                // At most 20 entries are accepted, whatever their size.
                if (++count > 20) throw new IllegalArgumentException("Unexpected Bedrock bundle entries");
                // Reading one byte past the 16 MiB cap shows an oversized entry without loading
                // all of it: a 20 MiB entry yields 16777217 bytes and fails the check below. The
                // running total is capped at 128 MiB.
                byte[] data = zip.readNBytes(16777217); total += data.length;
                if (data.length > 16777216 || total > 134217728L) throw new IllegalArgumentException("Bedrock install exceeds size limits");
                // A repeated entry name is rejected rather than letting a later copy replace an
                // earlier one.
                if (files.putIfAbsent(e.getName(), data) != null) throw new IllegalArgumentException("Duplicate Bedrock bundle entry");
            }
        }
        // Insertion order fixes the order of backups, writes and rollback: pack, mappings,
        // catalog, then config.yml last.
        var changes = new LinkedHashMap<Path, byte[]>();
        changes.put(packs.resolve("OpenItems-items.mcpack"), required(files, "OpenItems-items.mcpack"));
        changes.put(geyser.resolve("custom_mappings/openitems_mappings.json"), required(files, "openitems_mappings.json"));
        changes.put(openitems.resolve("bedrock/installed/bridge-catalog.json"), required(files, "bridge-catalog.json"));
        Path config = geyser.resolve("config.yml"); safe(geyser, config);
        // The config must exist as a regular file of at most 1 MiB (`1 << 20`).
        if (!Files.isRegularFile(config) || Files.size(config) > 1 << 20) throw new IllegalArgumentException("Missing/oversized local Geyser config.yml");
        // With comment parsing on, comments in the loaded config are kept when it is saved back as
        // text.
        var yaml = new org.bukkit.configuration.file.YamlConfiguration(); yaml.options().parseComments(true); yaml.load(config.toFile());
        // A config with a `gameplay` section or `config-version` 10 or higher gets
        // `gameplay.enable-custom-content`. For example, `config-version: 4` with no `gameplay`
        // section gets `add-non-bedrock-items` instead.
        if (yaml.contains("gameplay") || yaml.getInt("config-version", 0) >= 10) yaml.set("gameplay.enable-custom-content", true);
        else yaml.set("add-non-bedrock-items", true);
        changes.put(config, yaml.saveToString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        Map<Path, byte[]> before = new LinkedHashMap<>();
        // The folder name joins epoch milliseconds with a random UUID, so each run gets its own
        // folder. It is created only when some target already exists.
        Path backup = openitems.resolve("bedrock/backups/" + Instant.now().toEpochMilli() + "-" + java.util.UUID.randomUUID()); safe(openitems, backup);
        int i = 0;
        for (Path target : changes.keySet()) {
            // Targets outside the OpenItems folder are checked against the Geyser root, which the
            // pack folder was already required to sit inside.
            Path root = target.startsWith(openitems) ? openitems : geyser;
            safe(root, target);
            if (Files.exists(target) && (!Files.isRegularFile(target) || Files.size(target) > 16777216L)) throw new IllegalArgumentException("Unsafe/oversized existing Bedrock file");
            // A null entry marks a target that did not exist, so rollback deletes it instead of
            // restoring it.
            byte[] old = Files.exists(target) ? Files.readAllBytes(target) : null; before.put(target, old);
            // The counter prefix keeps backup names apart even when two targets share a file name.
            if (old != null) { Files.createDirectories(backup); Files.write(backup.resolve((i++) + "-" + target.getFileName()), old); }
        }
        var written = new ArrayList<Path>();
        try {
            // A path is recorded only after its atomic write succeeds, so rollback touches only
            // files this run replaced.
            for (var e : changes.entrySet()) { atomic(e.getKey(), e.getValue()); written.add(e.getKey()); }
        } catch (Exception error) {
            Collections.reverse(written);
            // A failed restore is attached to the original error as suppressed, and rollback
            // carries on with the remaining files.
            for (Path target : written) try { if (before.get(target) == null) Files.deleteIfExists(target); else atomic(target, before.get(target)); } catch (Exception rollback) { error.addSuppressed(rollback); }
            throw error;
        }
    }

    private static byte[] required(Map<String, byte[]> files, String name) {
        byte[] value = files.get(name); if (value == null) throw new IllegalArgumentException("Missing " + name); return value;
    }

    /**
     * `root` and `target` are normalized again here because callers may pass paths that were not
     * made absolute.
     */
    static void safe(Path root, Path target) throws java.io.IOException {
        Path normalized = root.toAbsolutePath().normalize(); target = target.toAbsolutePath().normalize();
        if (!target.startsWith(normalized)) throw new IllegalArgumentException("Bedrock install escapes its data folder");
        // The walk goes from the target up through each parent while it stays under the root,
        // including the root itself, and rejects any symbolic link it meets.
        for (Path p = target; p != null && p.startsWith(normalized); p = p.getParent()) if (Files.isSymbolicLink(p)) throw new IllegalArgumentException("Bedrock install contains a symlink");
    }

    private static void atomic(Path target, byte[] bytes) throws java.io.IOException {
        Files.createDirectories(target.getParent());
        // The temporary file sits in the target's own folder, so the move below stays within one
        // directory.
        Path temporary = Files.createTempFile(target.getParent(), ".openitems-", ".tmp");
        try { Files.write(temporary, bytes); Files.move(temporary, target, java.nio.file.StandardCopyOption.ATOMIC_MOVE, java.nio.file.StandardCopyOption.REPLACE_EXISTING); }
        finally { Files.deleteIfExists(temporary); }
    }

    private BedrockInstaller() {}
}
