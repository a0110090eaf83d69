// Stand-in for the WorldGuard API: a query against the regions at a location.
package com.sk89q.worldguard.protection.regions;

import java.util.Map;

import com.sk89q.worldedit.util.Location;
import com.sk89q.worldguard.LocalPlayer;
import com.sk89q.worldguard.protection.flags.StateFlag;

public final class RegionQuery {
    private final Map<StateFlag, Boolean> global;

    RegionQuery(Map<StateFlag, Boolean> global) { this.global = global; }

    /** Every location lies in the global region, which lets anyone build unless it denies one of the flags. */
    public boolean testBuild(Location location, LocalPlayer player, StateFlag... flags) {
        for (StateFlag flag : flags) if (Boolean.FALSE.equals(global.get(flag))) return false;
        return true;
    }
}
