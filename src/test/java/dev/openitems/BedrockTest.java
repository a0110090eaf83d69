/*
 * Drives the running test server through TestServer commands and checks the Bedrock path end to
 * end. Install copies the pack, mappings and catalog into the Geyser folder and turns on its
 * custom-content flag, keeping backups. A restart registers the models. Bedrock-flagged players
 * get status replies, no Java pack offer, and icons as plain text. Tests that install restore the
 * Geyser config and delete the added files in finally, so later tests see the folder as it was.
 */
package dev.openitems;

import static dev.openitems.TestServer.await;
import static dev.openitems.TestServer.data;
import static dev.openitems.TestServer.lines;
import static dev.openitems.TestServer.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** Jobs 17, 18 and 23 (Bedrock viewer), on the Geyser and Floodgate stand-ins. */
class BedrockTest {
    /**
     * The Geyser data folder sits beside the plugin data folder, under the same parent.
     */
    private static Path geyser() { return data().resolveSibling("Geyser-Spigot"); }

    /**
     * Collects only regular files under the folder, at any depth; the tests use it to count
     * backups.
     */
    private static List<Path> files(Path folder) throws Exception {
        try (Stream<Path> walk = Files.walk(folder)) { return walk.filter(Files::isRegularFile).toList(); }
    }

    /** Puts the Geyser folder back as the stand-in wrote it and drops what install added. */
    private static void uninstall(String config) throws Exception {
        Files.writeString(geyser().resolve("config.yml"), config);
        Files.deleteIfExists(geyser().resolve("packs/OpenItems-items.mcpack"));
        Files.deleteIfExists(geyser().resolve("custom_mappings/openitems_mappings.json"));
        // Reverse lexical order puts each directory after its contents, so every directory is
        // already empty when Files.delete reaches it.
        if (Files.exists(data().resolve("bedrock"))) try (Stream<Path> walk = Files.walk(data().resolve("bedrock"))) {
            for (Path path : walk.sorted(Comparator.reverseOrder()).toList()) Files.delete(path);
        }
    }

    @Test void installThenRestartRegistersModelsAndDrivesCarriersForBedrockViewers() throws Exception {
        // Keeps the config text so the backup can be compared with it and uninstall can write it
        // back.
        String config = Files.readString(geyser().resolve("config.yml"));
        try {
            run("oi bedrock install");
            await("Installed into local Geyser and enabled custom content");
            assertTrue(Files.size(geyser().resolve("packs/OpenItems-items.mcpack")) > 0);
            assertTrue(Files.exists(geyser().resolve("custom_mappings/openitems_mappings.json")));
            assertTrue(Files.exists(data().resolve("bedrock/installed/bridge-catalog.json")));
            // For this config the flag written is add-non-bedrock-items; the next test shows that
            // a version 10 config takes the nested enable-custom-content instead.
            assertTrue(Files.readString(geyser().resolve("config.yml")).contains("add-non-bedrock-items: true"));
            List<Path> backups = files(data().resolve("bedrock/backups"));
            assertEquals(1, backups.size(), "the Geyser config was the only file there before");
            // The one backup holds the pre-install config text exactly.
            assertEquals(config, Files.readString(backups.getFirst()));

            // After the restart, the entity registration line must not report zero models.
            TestServer.restart();
            assertFalse(await("custom entities with").contains("Registered 0 "));
            run("join BrBea bedrock");
            run("op BrBea");
            run("as BrBea oi bedrock status");
            // BrBea joined as a Bedrock client; its status reply must report the bridge as
            // registered and end by saying the installed pack matches.
            assertTrue(await("[BrBea] chat: Same-server world bridge: registered").endsWith("installed pack matches"));
            run("as BrBea oi model rune_bot");
            // Spawning and despawning a model for this viewer is logged as bedrock spawn,
            // properties and remove lines.
            await("[BrBea] bedrock: spawn openitems:display_");
            await("[BrBea] bedrock: properties ");
            run("as BrBea oi despawn");
            await("[BrBea] bedrock: remove ");
        } finally {
            // The config is restored and the server restarted even on failure, so the rest of the
            // suite runs on the original Geyser setup.
            uninstall(config);
            TestServer.restart();
        }
    }

    @Test void newerGeyserConfigsTakeTheNestedFlagAndReinstallBacksUpEveryFile() throws Exception {
        String config = Files.readString(geyser().resolve("config.yml"));
        try {
            // A config-version 10 file that already has a gameplay section; the flag must be added
            // without losing show-cooldown.
            Files.writeString(geyser().resolve("config.yml"), "config-version: 10\ngameplay:\n  show-cooldown: title\n");
            run("oi bedrock install");
            await("Installed into local Geyser");
            // The second install finds the pack, mappings, catalog and config already present and
            // backs up each one. That gives 1 + 4 = 5 backups.
            run("oi bedrock install");
            await("Installed into local Geyser");
            String written = Files.readString(geyser().resolve("config.yml"));
            assertTrue(written.contains("enable-custom-content: true") && written.contains("show-cooldown: title"), written);
            assertFalse(written.contains("add-non-bedrock-items"), written);
            assertEquals(5, files(data().resolve("bedrock/backups")).size(), "config once, then pack, mappings, catalog and config");
        } finally {
            uninstall(config);
        }
    }

    @Test void bedrockPlayerIsDetectedGetsNoJavaOfferAndIconsAsText() {
        run("join BrRock bedrock");
        run("op BrRock");
        // Waits long enough for any join-time pack offer to have been logged before checking that
        // none was.
        run("wait 25");
        assertTrue(lines().stream().noneMatch(line -> line.startsWith("[BrRock] pack")), "no Java pack offer");
        run("as BrRock oi bedrock status");
        await("[BrRock] chat: Your detected client: Bedrock");
        run("as BrRock oi status");
        await("[BrRock] chat: Your pack status: BEDROCK_GEYSER_MANAGED");
        run("as BrRock oi pack send");
        await("[BrRock] chat: Bedrock packs are supplied by Geyser");
        run("as BrRock oi hud status");
        String bar = await("[BrRock] actionbar: ");
        // The action bar carries the heart as the plain symbol, not the private-use glyph used for
        // Java players.
        assertTrue(bar.contains("♥") && !bar.contains("\ue000"), bar);
        run("as BrRock oi hud clear");
        run("quit BrRock");
    }

    @Test void chatIconsReachBedrockViewersAsText() {
        TestServer.player("BrJava");
        run("join BrView bedrock");
        // One chat line is rendered per viewer: the Bedrock viewer sees the plain heart, while the
        // Java sender sees the font glyph.
        run("chat BrJava love :heart:");
        await("[BrView] chat: <BrJava> love ♥");
        await("[BrJava] chat: <BrJava> love \ue000");
        run("quit BrView");
    }
}
