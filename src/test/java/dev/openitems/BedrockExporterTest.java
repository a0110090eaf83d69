package dev.openitems;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BedrockExporterTest {
    @TempDir Path folder;

    private byte[] javaPack(byte[] gem) throws Exception {
        Path zip = Files.createDirectories(folder.resolve("generated/versions")).resolve("pack.tmp");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("assets/openitems/textures/item/gem.png")); out.write(gem);
        }
        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(zip));
        Files.move(zip, zip.resolveSibling(HexFormat.of().formatHex(sha1) + ".zip"));
        return sha1;
    }

    private static BedrockExporter.Item item(String id, String override) {
        return new BedrockExporter.Item(id, "minecraft:emerald", "openitems:item/gem", id, false, new JsonObject(), false, false, override);
    }

    private Path version(byte[] hash) { return folder.resolve("generated/versions/" + HexFormat.of().formatHex(hash) + ".zip"); }

    private String failure(byte[] hash, BedrockExporter.Item... items) {
        return assertThrows(IllegalArgumentException.class, () -> BedrockExporter.export(folder, hash, List.of(items))).getMessage();
    }

    @Test void badInputsFailBeforeTheBundleIsReplaced() throws Exception {
        byte[] hash = javaPack(BedrockGeometryTest.png(16, 16)), stale = hash.clone();
        var gem = item("gem", "");
        Path bundle = BedrockExporter.export(folder, hash, List.of(gem)).bundle();
        byte[] before = Files.readAllBytes(bundle);
        stale[19] ^= 1; // a recorded hash whose pack file has since changed
        Files.copy(version(hash), version(stale));
        assertEquals("Java pack hash mismatch; rebuild before exporting", failure(stale, gem));
        assertEquals("Missing/unsafe Bedrock texture bedrock/textures/gem_icon.png", failure(hash, item("gem", "gem_icon")));
        assertEquals("Duplicate Bedrock item gem", failure(hash, gem, gem));
        assertArrayEquals(before, Files.readAllBytes(bundle));
    }
}
