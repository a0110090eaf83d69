package dev.openitems;

import com.google.gson.JsonPrimitive;

import java.util.regex.Pattern;

/**
 * Checks the identifiers content files use. A content id is a lowercase resource path whose
 * slashes make nested ids ("mobs/wolf"); a location is a namespaced resource location such as
 * "openitems:item/ruby" or "minecraft:entity.player.levelup".
 */
final class ContentIds {
    private static final Pattern ID = Pattern.compile("[a-z0-9_-]+(/[a-z0-9_-]+)*");
    private static final Pattern NAMESPACE = Pattern.compile("[a-z0-9_.-]+");
    private static final Pattern PATH = Pattern.compile("[a-z0-9_.-]+(/[a-z0-9_.-]+)*");

    private ContentIds() {}

    /** Returns the id unchanged, or throws when it is not a lowercase resource path. */
    static String id(String value) {
        if (value == null || !ID.matcher(value).matches())
            throw new IllegalArgumentException("Invalid content ID '" + value + "': use a-z, 0-9, _ and -, with / between nested parts");
        return value;
    }

    /** Returns the location with its namespace (minecraft when none is given), or throws when it is malformed. */
    static String location(String value) {
        if (value == null) throw new IllegalArgumentException("Missing resource location");
        int colon = value.indexOf(':');
        String namespace = colon < 0 ? "minecraft" : value.substring(0, colon), path = value.substring(colon + 1);
        if (!NAMESPACE.matcher(namespace).matches() || !PATH.matcher(path).matches() || path.matches("(.*/)?\\.{1,2}(/.*)?"))
            throw new IllegalArgumentException("Invalid resource location '" + value + "': expected namespace:path in lowercase");
        return namespace + ":" + path;
    }

    /** The value as a JSON string literal, quotes and escapes included. */
    static String quote(String value) {
        return new JsonPrimitive(value).toString();
    }
}
