// Stand-in for the WorldGuard API: a named region flag.
package com.sk89q.worldguard.protection.flags;

public abstract class Flag {
    private final String name;

    protected Flag(String name) { this.name = name; }

    public String getName() { return name; }
}
