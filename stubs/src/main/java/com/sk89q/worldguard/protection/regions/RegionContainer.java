// Stand-in for the WorldGuard API: the regions; here only the global region and the flags set on it.
package com.sk89q.worldguard.protection.regions;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sk89q.worldguard.protection.flags.StateFlag;

public final class RegionContainer {
    private final Map<StateFlag, Boolean> global = new ConcurrentHashMap<>();

    public RegionQuery createQuery() { return new RegionQuery(global); }

    /** Sets a flag on the global region: true allows, false denies. */
    public void setFlag(StateFlag flag, boolean allow) { global.put(flag, allow); }
}
