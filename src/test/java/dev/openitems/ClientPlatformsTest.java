/*
 * Checks that ClientPlatforms asks each detector in turn about a player ID and treats a throwing
 * detector as not Bedrock. It must warn once per failing detector class, using only the
 * exception's class name, and answer not Bedrock when the detector list is empty.
 */
package dev.openitems;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class ClientPlatformsTest {
    @Test void aFailingDetectorCountsAsJavaIsReportedOnceByClassAndTheNextIsStillAsked() {
        UUID rock = UUID.randomUUID();
        List<String> warnings = new ArrayList<>();
        ClientPlatforms.Detector broken = id -> { throw new NoSuchMethodException("secret detail"); };
        ClientPlatforms platforms = new ClientPlatforms(List.of(broken, rock::equals), warnings::add);
        // The broken detector throws on both calls, yet the second detector still decides, and
        // only one warning is recorded.
        assertTrue(platforms.isBedrock(rock));
        assertFalse(platforms.isBedrock(UUID.randomUUID()));
        assertEquals(1, warnings.size());
        // The warning ends with the simple class name, so the exception message text is kept out
        // of it.
        assertTrue(warnings.get(0).endsWith(": NoSuchMethodException"), warnings.get(0));
        assertFalse(new ClientPlatforms(List.of(), warnings::add).isBedrock(rock));
    }
}
