// Stand-in for the Floodgate plugin: loaded as "floodgate"; its API is FloodgateApi.
package org.geysermc.floodgate;

import org.bukkit.plugin.java.JavaPlugin;

public final class SpigotPlugin extends JavaPlugin {
}
