// Stand-in for the WorldGuard API: the flags known by name.
package com.sk89q.worldguard.protection.flags.registry;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sk89q.worldguard.protection.flags.Flag;

/**
 * Keys flags by lower-case name, but a duplicate throws IllegalStateException, unlike WorldGuard,
 * which throws FlagConflictException.
 */
public final class FlagRegistry {
    private final Map<String, Flag> flags = new ConcurrentHashMap<>();

    public Flag get(String name) { return flags.get(name.toLowerCase(Locale.ROOT)); }

    public void register(Flag flag) {
        if (flags.putIfAbsent(flag.getName().toLowerCase(Locale.ROOT), flag) != null) throw new IllegalStateException("A flag already exists by the name " + flag.getName());
    }
}
