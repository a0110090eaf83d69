// Stand-in for PlaceholderAPI: sets %identifier_params% placeholders through the registered expansions.
package me.clip.placeholderapi;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.OfflinePlayer;

public final class PlaceholderAPI {
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_]+)_([^%]*)%");

    private PlaceholderAPI() {}

    /** Placeholders without a registered expansion, or that it answers with null, are left as they are. */
    public static String setPlaceholders(OfflinePlayer player, String text) {
        if (text == null) return null;
        return PLACEHOLDER.matcher(text).replaceAll(match -> {
            var expansion = Expansions.REGISTERED.get(match.group(1).toLowerCase(Locale.ROOT));
            String value = expansion == null ? null : expansion.onRequest(player, match.group(2));
            return Matcher.quoteReplacement(value == null ? match.group() : value);
        });
    }
}
