/*
 * Pins the rules of ContentIds. id accepts lowercase slash-separated paths and rejects null,
 * empty, uppercase, spaces, leading, trailing or doubled slashes, dots and namespaces. location
 * adds the minecraft namespace when none is given and rejects empty parts, uppercase and dot
 * segments. quote yields JSON that Gson parses back to the exact input.
 */
package dev.openitems;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

class ContentIdsTest {
    @Test void idsAreLowercasePathsWithoutEmptyOrDottedParts() {
        assertEquals("mobs/wolf-2_b", ContentIds.id("mobs/wolf-2_b"));
        for (String bad : new String[] {null, "", "Ruby", "a b", "/ruby", "ruby/", "mobs//wolf", "../ruby", "ruby.png", "ns:ruby"})
            assertThrows(IllegalArgumentException.class, () -> ContentIds.id(bad), String.valueOf(bad));
    }

    @Test void locationsGetTheMinecraftNamespaceAndRefuseDotSegments() {
        assertEquals("minecraft:entity.player.levelup", ContentIds.location("entity.player.levelup"));
        assertEquals("openitems:item/ruby", ContentIds.location("openitems:item/ruby"));
        // Two dots inside a longer segment are accepted; only a segment that is exactly . or .. is
        // refused.
        assertEquals("minecraft:item/..ruby", ContentIds.location("item/..ruby"));
        for (String bad : new String[] {null, "openitems:", ":item/ruby", "Openitems:item/ruby", "openitems:item/Ruby",
                "a:b:c", "openitems:../x", "openitems:item/./ruby", "openitems:item/..", "openitems:item//ruby", "openitems:/item"})
            assertThrows(IllegalArgumentException.class, () -> ContentIds.location(bad), String.valueOf(bad));
    }

    @Test void quoteGivesAJsonStringThatReadsBackTheSame() {
        String value = "say \"hi\" \\ <b>&\n";
        // The sample mixes quotes, a backslash, angle brackets, an ampersand and a newline.
        assertEquals(value, JsonParser.parseString(ContentIds.quote(value)).getAsString());
    }
}
