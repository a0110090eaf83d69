// Stand-in for the WorldGuard API: the platform's session manager and region container.
package com.sk89q.worldguard.internal.platform;

import com.sk89q.worldguard.protection.regions.RegionContainer;
import com.sk89q.worldguard.session.SessionManager;

public final class WorldGuardPlatform {
    private final SessionManager sessions = new SessionManager();
    private final RegionContainer regions = new RegionContainer();

    public SessionManager getSessionManager() { return sessions; }

    public RegionContainer getRegionContainer() { return regions; }
}
