// Stand-in for the WorldGuard plugin: loaded as "WorldGuard"; the region verb sets flags on its global region.
package com.sk89q.worldguard.bukkit;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

import com.sk89q.worldguard.LocalPlayer;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.flags.StateFlag;

import standin.Client;
import standin.StandInServer;

public final class WorldGuardPlugin extends JavaPlugin {
    public LocalPlayer wrapPlayer(Player player) { return new LocalPlayer(player); }

    /** Adds the verb `region <flag> allow|deny`: sets a registered state flag on the global region. */
    @Override public void onEnable() {
        StandInServer.VERBS.put("region", words -> {
            if (words.length != 2 || !words[1].equals("allow") && !words[1].equals("deny")) throw new IllegalArgumentException("Usage: region <flag> allow|deny");
            var worldGuard = WorldGuard.getInstance();
            if (!(worldGuard.getFlagRegistry().get(words[0]) instanceof StateFlag flag)) throw new IllegalArgumentException("Unknown state flag " + words[0]);
            worldGuard.getPlatform().getRegionContainer().setFlag(flag, words[1].equals("allow"));
            Client.print("Region __global__: flag " + flag.getName() + " set to " + words[1]);
        });
    }

    @Override public void onDisable() { StandInServer.VERBS.remove("region"); }
}
