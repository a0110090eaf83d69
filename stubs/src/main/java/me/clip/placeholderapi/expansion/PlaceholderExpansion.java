// Stand-in for the PlaceholderAPI API: an expansion answering %<identifier>_<params>% placeholders.
package me.clip.placeholderapi.expansion;

import java.util.Locale;

import me.clip.placeholderapi.Expansions;

import org.bukkit.OfflinePlayer;

public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() { return false; }

    /**
     * Always null here, while PlaceholderAPI's default passes online players to
     * onPlaceholderRequest.
     */
    public String onRequest(OfflinePlayer player, String params) { return null; }

    public boolean register() {
        return Expansions.REGISTERED.putIfAbsent(getIdentifier().toLowerCase(Locale.ROOT), this) == null;
    }

    public boolean unregister() {
        return Expansions.REGISTERED.remove(getIdentifier().toLowerCase(Locale.ROOT), this);
    }
}
