/*
 * Checks that the first start of the shared server writes the default config, content, pack
 * sources and generated pack files, keeps a copy of the pack named by its SHA-1, and that oi
 * status reports item and recipe counts.
 */
package dev.openitems;

import static dev.openitems.TestServer.await;
import static dev.openitems.TestServer.data;
import static dev.openitems.TestServer.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class StartTest {
    @Test void startWritesDefaultsAndBuildsTheFirstPack() throws Exception {
        TestServer.get();
        for (String file : new String[] {"config.yml", "items.yml", "examples/engine.yml", "pack/assets/openitems/textures/item/ruby.png", "pack/assets/openitems/models/item/ruby_stool.json", "generated/OpenItems-Maker.html", "generated/resource-pack.zip", "generated/resource-pack.sha1", "generated/build-report.json"})
            assertTrue(Files.exists(data().resolve(file)), file);
        // The hash in the .sha1 file names the versioned copy under generated/versions.
        String sha1 = Files.readString(data().resolve("generated/resource-pack.sha1")).trim();
        assertTrue(Files.exists(data().resolve("generated/versions/" + sha1 + ".zip")));
        run("oi status");
        // Only the shape of the status line is checked, not the counts.
        assertTrue(await("items |").matches(".*OpenItems \\S+: \\d+ items \\| \\d+ recipes.*"));
    }
}
