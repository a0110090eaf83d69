// Stand-in for the Paper API: a loaded plugin.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import io.papermc.paper.plugin.configuration.PluginMeta;

import org.bukkit.Server;
import org.bukkit.command.TabExecutor;

/**
 * This declares far fewer methods than Bukkit's Plugin interface.
 */
public interface Plugin extends TabExecutor {
    String getName();

    boolean isEnabled();

    File getDataFolder();

    Logger getLogger();

    Server getServer();

    PluginMeta getPluginMeta();

    void onLoad();

    void onEnable();

    void onDisable();
}
