// Stand-in for the PlaceholderAPI API: the registered expansions by lower-case identifier (read by the PlaceholderAPI stand-in plugin).
package me.clip.placeholderapi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

public final class Expansions {
    public static final Map<String, PlaceholderExpansion> REGISTERED = new ConcurrentHashMap<>();

    private Expansions() {}
}
