/*
 * Exercises BedrockInstaller.install against a throwaway directory tree. A helper writes a zip
 * whose entries each hold their own name as bytes. One test installs through a symbolic link to
 * the server folder. The other checks that each refused install leaves the Geyser config, the pack
 * folder and the plugin folder untouched.
 */
package dev.openitems;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BedrockInstallerTest {
    @TempDir Path temp;

    /**
     * Builds bundle.zip in the temp folder with one entry per name, each holding its own name as
     * content, so a test can tell which entry landed where by reading the installed file's text. A
     * second call overwrites the same zip.
     */
    private Path bundle(String... names) throws Exception {
        Path zip = temp.resolve("bundle.zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            for (String name : names) { out.putNextEntry(new ZipEntry(name)); out.write(name.getBytes()); }
        }
        return zip;
    }

    @Test void installsIntoAServerFolderReachedThroughALink() throws Exception {
        // The server folder is a symlink to disk, so the install must succeed even though every
        // path it is given passes through a link above the Geyser folder.
        Path server = Files.createSymbolicLink(temp.resolve("server"), Files.createDirectories(temp.resolve("disk")));
        Path geyser = Files.createDirectories(server.resolve("Geyser-Spigot/packs")).getParent();
        Files.writeString(geyser.resolve("config.yml"), "config-version: 4\n");
        BedrockInstaller.install(server.resolve("OpenItems"), geyser, geyser.resolve("packs"),
                bundle("OpenItems-items.mcpack", "openitems_mappings.json", "bridge-catalog.json"));
        // The installed pack's text equals its entry name, which shows it was copied from the
        // bundle entry of that name.
        assertEquals("OpenItems-items.mcpack", Files.readString(geyser.resolve("packs/OpenItems-items.mcpack")));
    }

    @Test void refusedInstallsWriteNothing() throws Exception {
        Path geyser = Files.createDirectories(temp.resolve("Geyser-Spigot/packs")).getParent(), openitems = temp.resolve("OpenItems");
        Files.writeString(geyser.resolve("config.yml"), "config-version: 4\n");
        // Three refusals in turn: a bundle without the catalog, a pack folder outside the Geyser
        // folder (temp is its parent), and a custom_mappings symlink pointing out of the tree. The
        // last two use the complete bundle, so only one thing is wrong each time.
        assertEquals("Missing bridge-catalog.json", assertThrows(IllegalArgumentException.class, () -> BedrockInstaller.install(openitems, geyser,
                geyser.resolve("packs"), bundle("OpenItems-items.mcpack", "openitems_mappings.json"))).getMessage());
        Path full = bundle("OpenItems-items.mcpack", "openitems_mappings.json", "bridge-catalog.json");
        assertEquals("Geyser pack directory must be inside its data folder", assertThrows(IllegalArgumentException.class,
                () -> BedrockInstaller.install(openitems, geyser, temp, full)).getMessage());
        Files.createSymbolicLink(geyser.resolve("custom_mappings"), Files.createDirectories(temp.resolve("elsewhere")));
        assertEquals("Bedrock install contains a symlink", assertThrows(IllegalArgumentException.class,
                () -> BedrockInstaller.install(openitems, geyser, geyser.resolve("packs"), full)).getMessage());
        // After all three refusals the config still reads exactly as written, and neither the pack
        // nor the OpenItems folder exists.
        assertEquals("config-version: 4\n", Files.readString(geyser.resolve("config.yml")));
        assertFalse(Files.exists(geyser.resolve("packs/OpenItems-items.mcpack")) || Files.exists(openitems));
    }
}
