package dev.openitems;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;

/** Exposes OpenItems through a PlaceholderAPI expansion. */
final class PapiIntegration {
  /**
   * The returned action undoes registration and is meant to run on shutdown.
   */
  static Runnable enable(OpenItems plugin) { var expansion = new Expansion(plugin); expansion.register(); return () -> expansion.unregister(); }
  private PapiIntegration() {}

  private static final class Expansion extends PlaceholderExpansion {
    /**
     * Both maps hold only players online at the last snapshot; missing entries read as empty text
     * or an empty JSON object.
     */
    private final OpenItems plugin; private final Map<UUID,String> held=new ConcurrentHashMap<>(); private final Map<UUID,String> answers=new ConcurrentHashMap<>();
    // Snapshots per-player values every second on the main thread so requests can read them from any thread.
    Expansion(OpenItems plugin){this.plugin=plugin; Bukkit.getScheduler().runTaskTimer(plugin,()->{ Set<UUID> online=new HashSet<>(); for(Player player:Bukkit.getOnlinePlayers()){ UUID id=player.getUniqueId(); online.add(id); String item=plugin.items().identify(player.getInventory().getItemInMainHand()); held.put(id,item==null?"":"openitems:"+item); String values=player.getPersistentDataContainer().get(new NamespacedKey(plugin,"dialog_answers"),PersistentDataType.STRING); answers.put(id,values==null?"{}":values);} held.keySet().retainAll(online); answers.keySet().retainAll(online);},1,20);}
    @Override public String getIdentifier(){return "openitems";} @Override public String getAuthor(){return "OpenItems contributors";} @Override public String getVersion(){return plugin.getPluginMeta().getVersion();} @Override public boolean persist(){return true;}
    /**
     * Counts and the building flag are read live, while held item and dialog answers come from the
     * snapshot and can lag by up to a second. For "dialog_color" the key looked up is "color". A
     * nested object makes getAsString throw, and an unknown parameter returns null so
     * PlaceholderAPI leaves it unreplaced.
     */
    @Override public String onRequest(OfflinePlayer player,String params){ return switch(params){ case "items"->String.valueOf(plugin.items().ids().size()); case "models"->String.valueOf(plugin.models().modelIds().size()); case "building"->String.valueOf(plugin.isBuilding()); case "held_id"->player==null?"":held.getOrDefault(player.getUniqueId(),""); default->{ if(params.startsWith("dialog_") && player!=null){ var root=JsonParser.parseString(answers.getOrDefault(player.getUniqueId(),"{}")).getAsJsonObject(); JsonElement value=root.get(params.substring(7)); yield value==null?"":value.getAsString(); } yield null; } }; }
  }
}
