// Stand-in for the PlaceholderAPI plugin: loaded as "PlaceholderAPI"; expansions register against its registry.
package me.clip.placeholderapi;

import java.util.Arrays;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

import standin.Client;
import standin.StandInServer;

public final class PlaceholderAPIPlugin extends JavaPlugin {
    /** Adds the verb `papi <player> <text>`: prints the text with its placeholders set for that player. */
    @Override public void onEnable() {
        StandInServer.VERBS.put("papi", words -> {
            if (words.length < 2) throw new IllegalArgumentException("Usage: papi <player> <text>");
            Player player = Bukkit.getPlayerExact(words[0]);
            if (player == null) throw new IllegalArgumentException("No player named " + words[0] + " is online");
            Client.show(player.getName(), "papi", PlaceholderAPI.setPlaceholders(player, String.join(" ", Arrays.copyOfRange(words, 1, words.length))));
        });
    }

    /** Like PlaceholderAPI, drops every expansion when it is disabled. */
    @Override public void onDisable() {
        StandInServer.VERBS.remove("papi");
        Expansions.REGISTERED.clear();
    }
}
