// Stand-in for the WorldGuard API: a flag that a region sets to allow or deny.
package com.sk89q.worldguard.protection.flags;

public final class StateFlag extends Flag {
    /** The default only matters for regions that leave the flag unset; the stand-in's one global region lets those build. */
    public StateFlag(String name, boolean defaultValue) { super(name); }
}
