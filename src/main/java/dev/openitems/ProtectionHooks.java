/*
 * Hooks into WorldGuard, if installed, entirely through reflection, using WorldGuard's own class
 * loader. load obtains the WorldGuard instance and registers, or reuses, four state flags that
 * default to true. allowed must come after load. It permits everything when WorldGuard is absent
 * or disabled, and denies when the hook or flag is missing. Otherwise a bypassing player is let
 * through, and the result of WorldGuard's build test at the location, including that flag, is
 * returned.
 */
package dev.openitems;

import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Optional WorldGuard hooks, accessed by reflection, with custom OpenItems region flags. */
final class ProtectionHooks {
  private final OpenItems plugin; private final Map<String,Object> flags=new HashMap<>();
  private Object worldGuard; private ClassLoader loader; private boolean failureLogged;
  ProtectionHooks(OpenItems plugin) { this.plugin=plugin; }
  void load() {
    Plugin installed=Bukkit.getPluginManager().getPlugin("WorldGuard");
    if(installed==null) return;
    try{
      // Classes are resolved through WorldGuard's loader so that the reflective lookups find its
      // types.
      loader=installed.getClass().getClassLoader();
      Class<?> wg=Class.forName("com.sk89q.worldguard.WorldGuard",true,loader);
      worldGuard=wg.getMethod("getInstance").invoke(null);
      Object registry=wg.getMethod("getFlagRegistry").invoke(worldGuard);
      Class<?> flag=Class.forName("com.sk89q.worldguard.protection.flags.Flag",true,loader);
      Class<?> state=Class.forName("com.sk89q.worldguard.protection.flags.StateFlag",true,loader);
      for(String id:List.of("openitems-furniture","openitems-blocks","openitems-vehicles","openitems-liquids")){
        Object existing=registry.getClass().getMethod("get",String.class).invoke(registry,id);
        // A flag already registered under the same name is reused; otherwise a new StateFlag is
        // created with a default of true.
        Object value=existing==null?state.getConstructor(String.class,boolean.class).newInstance(id,true):existing;
        // A name taken by a flag of another type throws here. The catch then clears every flag, so
        // allowed denies all four.
        if(!state.isInstance(value)) throw new IllegalStateException("Flag name conflict: "+id);
        if(existing==null)registry.getClass().getMethod("register",flag).invoke(registry,value);
        flags.put(id,value);
      }
    }catch(ReflectiveOperationException | RuntimeException error){ plugin.getLogger().warning("WorldGuard custom flags could not initialize: "+error.getMessage()); flags.clear(); }
  }
  boolean allowed(Player player, Location location, String flagId) {
    Plugin wg=Bukkit.getPluginManager().getPlugin("WorldGuard");
    // Without an enabled WorldGuard, no region rules apply, so every action is permitted.
    if(wg==null || !wg.isEnabled()) return true;
    // WorldGuard is running but load failed or never registered this flag, so the action is
    // denied.
    if(worldGuard==null || !flags.containsKey(flagId)) return false;
    try{
      Object wrapped=wg.getClass().getMethod("wrapPlayer",Player.class).invoke(wg,player);
      Class<?> adapter=Class.forName("com.sk89q.worldedit.bukkit.BukkitAdapter",true,loader);
      Object adaptedLocation=adapter.getMethod("adapt",Location.class).invoke(null,location);
      Object platform=worldGuard.getClass().getMethod("getPlatform").invoke(worldGuard);
      Object sessions=platform.getClass().getMethod("getSessionManager").invoke(platform);
      Class<?> localPlayerType=Class.forName("com.sk89q.worldguard.LocalPlayer",true,loader);
      Class<?> adaptedWorldType=Class.forName("com.sk89q.worldedit.world.World",true,loader);
      Object world=adapter.getMethod("adapt",World.class).invoke(null,location.getWorld());
      // Players with region bypass in this world skip the flag query entirely.
      if((boolean)sessions.getClass().getMethod("hasBypass",localPlayerType,adaptedWorldType).invoke(sessions,wrapped,world)) return true;
      Object container=platform.getClass().getMethod("getRegionContainer").invoke(platform);
      Object query=container.getClass().getMethod("createQuery").invoke(container);
      // testBuild takes StateFlag varargs, so it is looked up and invoked with a StateFlag array.
      Class<?> stateType=Class.forName("com.sk89q.worldguard.protection.flags.StateFlag",true,loader);
      Object flagArray=Array.newInstance(stateType,1); Array.set(flagArray,0,flags.get(flagId));
      Class<?> adaptedLocationType=Class.forName("com.sk89q.worldedit.util.Location",true,loader);
      return (boolean)query.getClass().getMethod("testBuild",adaptedLocationType,localPlayerType,flagArray.getClass()).invoke(query,adaptedLocation,wrapped,flagArray);
    }catch(ReflectiveOperationException | RuntimeException error){
      // Only the first failure is logged, which keeps repeated checks from flooding the log; each
      // failing call still denies.
      if(!failureLogged){ failureLogged=true; plugin.getLogger().warning("WorldGuard hook failed; affected actions are denied: "+error.getMessage()); }
      return false;
    }
  }
}
