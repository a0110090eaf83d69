/*
 * Reads entity, vehicle and emote definitions from engine.yml and from every .yml file under
 * content, checks each value against fixed ranges and the known item ids, and returns them as an
 * immutable Data snapshot. load never looks at models, so Data.validate must be run afterwards
 * against a ModelCompiler.Compiled result to reject missing models or animations. A key may appear
 * only once per category across all files. Any invalid value throws and aborts the whole load, so
 * a caller gets either complete content or none.
 */
package dev.openitems;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;

final class MotionContent {
  record EntitySpec(EntityType type, String model, String name, double health, boolean ai, List<String> drops) {}
  record Vehicle(String kind, String model, double speed, double acceleration, double steering,
                 ModelCompiler.Vec driver, List<ModelCompiler.Vec> passengers) {}
  record Emote(String model, String animation, int ticks, boolean movementSet) {}
  record Data(Map<String, EntitySpec> entities, Map<String, Vehicle> vehicles, Map<String, Emote> emotes) {
    static Data empty() { return new Data(Map.of(), Map.of(), Map.of()); }
    /**
     * Entities with a blank model pass, but vehicles have no such exception. A vehicle without a
     * model fails here unless the compiled map has that key. A movement-set emote needs its own
     * animation plus both idle and walk on the same model.
     */
    void validate(ModelCompiler.Compiled compiled) {
      for (EntitySpec entity : entities.values()) if (!entity.model().isBlank() && !compiled.models().containsKey(entity.model())) throw new IllegalArgumentException("Unknown entity model "+entity.model());
      for (Vehicle vehicle : vehicles.values()) if (!compiled.models().containsKey(vehicle.model())) throw new IllegalArgumentException("Unknown vehicle model "+vehicle.model());
      for (Emote emote : emotes.values()) {
        ModelCompiler.Model model = compiled.models().get(emote.model());
        if (model == null || !model.animations().containsKey(emote.animation())) throw new IllegalArgumentException("Unknown emote model/animation "+emote.model()+"/"+emote.animation());
        if (emote.movementSet() && (!model.animations().containsKey("idle") || !model.animations().containsKey("walk"))) throw new IllegalArgumentException("Movement sets require idle and walk animations");
      }
    }
  }

  static Data load(Path folder, Map<String, ItemRegistry.Definition> items) throws Exception {
    Map<String, EntitySpec> entities=new TreeMap<>(); Map<String, Vehicle> vehicles=new TreeMap<>(); Map<String, Emote> emotes=new TreeMap<>();
    // engine.yml is read first and content files follow in sorted path order, so when a key
    // repeats, the same file is reported as the duplicate on every run.
    List<Path> files=new ArrayList<>(); if (Files.exists(folder.resolve("engine.yml"))) files.add(folder.resolve("engine.yml"));
    if (Files.exists(folder.resolve("content"))) try (Stream<Path> stream=Files.walk(folder.resolve("content"))) { files.addAll(stream.filter(path -> Files.isRegularFile(path) && path.toString().endsWith(".yml")).sorted().toList()); }
    for (Path file : files) {
      // toRealPath resolves symbolic links, so a link under content that points outside the data
      // folder is rejected before its YAML is parsed.
      if (!file.toRealPath().startsWith(folder.toRealPath())) throw new IllegalArgumentException("Content file escapes data folder");
      YamlConfiguration yaml=new YamlConfiguration(); yaml.load(file.toFile());
      for (String category : List.of("entities","vehicles","emotes")) { ConfigurationSection section=yaml.getConfigurationSection(category); if (section==null) continue;
        // A key whose value is a scalar or a list rather than a mapping has no section, and fails
        // with "Content mapping required".
        for (String key : section.getKeys(false)) { ContentIds.id(key); ConfigurationSection config=Objects.requireNonNull(section.getConfigurationSection(key), "Content mapping required"); String model=config.getString("model", ""); if (!model.isBlank()) ContentIds.id(model);
          if (category.equals("entities")) {
            // The type name is upper-cased, so husk becomes HUSK. The check below allows only
            // living, non-player types and health from 1 to 1024, and isFinite rejects NaN and
            // infinities.
            EntityType type=EntityType.valueOf(config.getString("type", "ZOMBIE").toUpperCase(Locale.ROOT)); double health=config.getDouble("health", 20d);
            if (type.getEntityClass()==null || !LivingEntity.class.isAssignableFrom(type.getEntityClass()) || type==EntityType.PLAYER || !Double.isFinite(health) || health<1d || health>1024d) throw new IllegalArgumentException("Invalid entity type/health "+key);
            // Drops may carry the openitems: prefix: both openitems:ruby and ruby must match the
            // item key ruby.
            List<String> drops=config.getStringList("drops"); for (String drop : drops) if (!items.containsKey(drop.replaceFirst("^openitems:", ""))) throw new IllegalArgumentException("Unknown entity drop "+drop);
            // put returns the earlier value for a repeated key, which turns a duplicate into an
            // error. The stored drop list is an unmodifiable copy.
            if (entities.put(key, new EntitySpec(type, model, config.getString("name", key), health, config.getBoolean("ai", true), List.copyOf(drops)))!=null) throw new IllegalArgumentException("Duplicate entity "+key);
          } else if (category.equals("vehicles")) { String kind=config.getString("kind", "car"); double speed=config.getDouble("speed", .35d), acceleration=config.getDouble("acceleration", .015d), steering=config.getDouble("steering", 4d);
            if (!Set.of("car","bike","boat","airplane","helicopter").contains(kind) || !Double.isFinite(speed) || speed<=0 || speed>1.5 || !Double.isFinite(acceleration) || acceleration<=0 || acceleration>.1 || !Double.isFinite(steering) || steering<=0 || steering>15) throw new IllegalArgumentException("Invalid vehicle parameters "+key);
            // Each passenger map is wrapped in a throwaway section so that getDouble can read x, y
            // and z, and a missing coordinate reads as 0. Every coordinate must lie within ±8.
            List<ModelCompiler.Vec> passengers=new ArrayList<>(); for (Map<?,?> raw : config.getMapList("passengers")) { ConfigurationSection seat=new YamlConfiguration().createSection("seat", raw); double x=seat.getDouble("x"), y=seat.getDouble("y"), z=seat.getDouble("z"); if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z) || Math.abs(x)>8 || Math.abs(y)>8 || Math.abs(z)>8) throw new IllegalArgumentException("Invalid passenger seat"); passengers.add(new ModelCompiler.Vec(x,y,z)); }
            // The seat count is tested first, so a vehicle with more than eight passengers is
            // never stored. The driver seat defaults to (0, 0.5, 0).
            if (passengers.size()>8 || vehicles.put(key, new Vehicle(kind, model, speed, acceleration, steering, new ModelCompiler.Vec(config.getDouble("driver-seat.x",0), config.getDouble("driver-seat.y",.5), config.getDouble("driver-seat.z",0)), List.copyOf(passengers)))!=null) throw new IllegalArgumentException("Duplicate vehicle/excess seats "+key);
          } else { int ticks=config.getInt("ticks", 100); boolean set=config.getBoolean("movement-set", false);
            // Ticks outside 1 to 12000 short-circuit before put. The animation defaults to idle.
            if (ticks<1 || ticks>12000 || emotes.put(key, new Emote(model, config.getString("animation", "idle"), ticks, set))!=null) throw new IllegalArgumentException("Duplicate/invalid emote "+key);
          }
        } } }
    return new Data(Map.copyOf(entities), Map.copyOf(vehicles), Map.copyOf(emotes));
  }
  private MotionContent() {}
}
