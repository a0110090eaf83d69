/*
 * Reads engine.yml and then every .yml file under content in sorted path order, checks each entry
 * of six sections, and builds immutable maps of screens, HUDs, sounds, icons, dialogs and liquids.
 * Alongside these it builds generated resource-pack files keyed by their path inside the pack: one
 * font file per icon, one equipment file per equipment asset, and one sounds.json. IDs must be
 * unique within a section across all files. Any invalid entry throws, so the method either returns
 * complete Data or fails as a whole.
 */
package dev.openitems;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

/** Loads screens, HUDs, sounds, icons, dialogs and liquids from engine.yml and the content folder. */
final class EngineContent {
    /**
     * The compact constructor clones the stack and the accessor clones again, so callers cannot
     * change the stored item.
     */
    record Slot(ItemStack item, String name, List<String> lore, String command, String permission) {
        Slot {
            item = item.clone();
            lore = List.copyOf(lore);
        }

        @Override
        public ItemStack item() { return item.clone(); }
    }
    /**
     * Slots are keyed by inventory index, from 0 to rows * 9 - 1.
     */
    record Screen(String title, int rows, Map<Integer, Slot> slots) {}
    record Sound(String event, float volume, float pitch) {}
    record Icon(String texture, int height, int ascent) {}
    /**
     * min and max are checked for every input type, but options must be non-empty only for the
     * "options" type.
     */
    record Input(String id, String type, String label, String initial, float min, float max, List<String> options) {}
    record Button(String label, String command) {}
    record Dialog(String title, List<String> body, List<Input> inputs, List<Button> buttons) {}
    record Liquid(Material material, double damage, String effect, int amplifier) {}
    record Data(Map<String, Screen> screens, Map<String, String> huds, Map<String, Sound> sounds,
                Map<String, Icon> icons, Map<String, Dialog> dialogs, Map<String, Liquid> liquids,
                Map<String, byte[]> assets) { static Data empty() { return new Data(Map.of(), Map.of(), Map.of(), Map.of(), Map.of(), Map.of(), Map.of()); } }

    /**
     * items supplies the definitions that screen slots link to with "openitems:" and the equipment
     * assets to generate.
     */
    static Data load(Path folder, Map<String, ItemRegistry.Definition> items) throws Exception {
        var screens = new TreeMap<String, Screen>(); var huds = new TreeMap<String, String>(); var sounds = new TreeMap<String, Sound>();
        var icons = new TreeMap<String, Icon>(); var dialogs = new TreeMap<String, Dialog>(); var liquids = new TreeMap<String, Liquid>();
        var resources = new TreeMap<String, byte[]>(); var openItemsSounds = new JsonObject();
        // engine.yml comes first, so when it and a content file share an ID, the content file's
        // entry is the one rejected as a duplicate.
        var files = new ArrayList<Path>(); var root = folder.resolve("engine.yml"); if (Files.exists(root)) files.add(root);
        var directory = folder.resolve("content"); if (Files.exists(directory)) try (Stream<Path> walk = Files.walk(directory)) { files.addAll(walk.filter(file -> Files.isRegularFile(file) && file.toString().endsWith(".yml")).sorted().toList()); }
        var seen = new HashSet<String>();
        for (var file : files) {
            // Comparing real paths rejects content files that resolve, for example through a
            // symbolic link, to a place outside the data folder.
            if (!file.toRealPath().startsWith(folder.toRealPath())) throw new IllegalArgumentException("Content file escapes data folder");
            var yaml = new YamlConfiguration(); yaml.load(file.toFile());
            for (var section : List.of("screens", "huds", "sounds", "icons", "dialogs", "liquids")) {
                ConfigurationSection values = yaml.getConfigurationSection(section); if (values == null) continue;
                for (var key : values.getKeys(false)) {
                    // The seen key includes the section, so one ID may appear once in each
                    // section.
                    ContentIds.id(key); if (!seen.add(section + ":" + key)) throw new IllegalArgumentException("Duplicate " + section + " ID " + key);
                    var value = values.getConfigurationSection(key); if (value == null) throw new IllegalArgumentException(section + "." + key + " needs a mapping");
                    switch (section) {
                        case "screens" -> {
                            // rows defaults to 3, which allows slots 0 through 26.
                            int rows = value.getInt("rows", 3); if (rows < 1 || rows > 6) throw new IllegalArgumentException("Screen rows must be 1..6");
                            var slots = new TreeMap<Integer, Slot>(); var configured = value.getConfigurationSection("slots");
                            if (configured != null) for (var slotKey : configured.getKeys(false)) {
                                int slot = Integer.parseInt(slotKey); if (slot < 0 || slot >= rows * 9) throw new IllegalArgumentException("Screen slot out of range");
                                var entry = Objects.requireNonNull(configured.getConfigurationSection(slotKey), "Screen slot needs a mapping"); var materialText = entry.getString("item", "PAPER");
                                ItemStack icon;
                                // The 10-character "openitems:" prefix is stripped, and the rest
                                // must name a loaded item; a one-item stack of it becomes the
                                // icon.
                                if (materialText.startsWith("openitems:")) { var linked = items.get(materialText.substring(10)); if (linked == null) throw new IllegalArgumentException("Unknown screen item " + materialText); icon = linked.create(1); }
                                else { var material = Material.matchMaterial(materialText); if (material == null || !material.isItem() || material.isAir()) throw new IllegalArgumentException("Unknown screen material " + materialText); icon = new ItemStack(material); }
                                slots.put(slot, new Slot(icon, entry.getString("name", ""), entry.getStringList("lore"), entry.getString("command", ""), entry.getString("permission", "")));
                            }
                            screens.put(key, new Screen(value.getString("title", key), rows, Map.copyOf(slots)));
                        }
                        case "huds" -> huds.put(key, value.getString("text", "{player} | {health} HP"));
                        case "sounds" -> {
                            // The event defaults to "openitems:" followed by the key.
                            var event = value.getString("event", "openitems:" + key); ContentIds.location(event);
                            var soundFile = value.getString("file", ""); if (!soundFile.isBlank()) {
                                // File-backed events go into assets/openitems/sounds.json keyed by
                                // the text after the prefix, so "openitems:ui.click" is stored as
                                // "ui.click"; other namespaces cannot be generated here.
                                ContentIds.location(soundFile); if (!event.startsWith("openitems:")) throw new IllegalArgumentException("Generated sound events must use openitems namespace");
                                var list = new JsonArray(); var spec = new JsonObject(); spec.addProperty("name", soundFile); spec.addProperty("stream", value.getBoolean("stream", false)); list.add(spec);
                                var definition = new JsonObject(); definition.add("sounds", list); openItemsSounds.add(event.substring(10), definition);
                            }
                            float volume = (float) value.getDouble("volume", 1), pitch = (float) value.getDouble("pitch", 1);
                            // Volume must be 0 to 16 and pitch 0.01 to 2, and NaN or infinite
                            // values are refused.
                            if (!Float.isFinite(volume) || !Float.isFinite(pitch) || volume < 0 || volume > 16 || pitch < .01F || pitch > 2) throw new IllegalArgumentException("Invalid sound volume/pitch");
                            sounds.put(key, new Sound(event, volume, pitch));
                        }
                        case "icons" -> {
                            // Height must be 1 to 256 and ascent from -256 up to the height; with
                            // the defaults 8 and 7 the check passes.
                            var texture = ContentIds.location(value.getString("texture", "openitems:font/" + key)); int height = value.getInt("height", 8), ascent = value.getInt("ascent", 7);
                            if (height < 1 || height > 256 || ascent > height || ascent < -256) throw new IllegalArgumentException("Invalid icon height/ascent");
                            // Each icon gets its own bitmap font that maps the single character
                            // U+E000 to its texture, so every icon can reuse that character.
                            icons.put(key, new Icon(texture, height, ascent)); var provider = new JsonObject(); provider.addProperty("type", "bitmap"); provider.addProperty("file", texture + ".png"); provider.addProperty("height", height); provider.addProperty("ascent", ascent); var chars = new JsonArray(); chars.add("\uE000"); provider.add("chars", chars); var providers = new JsonArray(); providers.add(provider); var font = new JsonObject(); font.add("providers", providers);
                            resources.put("assets/openitems/font/icon/" + key + ".json", font.toString().getBytes(StandardCharsets.UTF_8));
                        }
                        case "dialogs" -> {
                            // Input IDs must be unique within a dialog and the type one of four
                            // names; the range defaults to 0 to 100 and needs max above min, and
                            // the label defaults to the ID.
                            var inputs = new ArrayList<Input>(); var names = new HashSet<String>(); for (var raw : value.getMapList("inputs")) { var input = new YamlConfiguration().createSection("input", raw); var id = ContentIds.id(input.getString("id", "")); var type = input.getString("type", "text"); if (!names.add(id) || !Set.of("text", "boolean", "range", "options").contains(type)) throw new IllegalArgumentException("Invalid dialog input " + id); float min = (float) input.getDouble("min", 0), max = (float) input.getDouble("max", 100); var options = input.getStringList("options"); if (!Float.isFinite(min) || !Float.isFinite(max) || max <= min || type.equals("options") && options.isEmpty()) throw new IllegalArgumentException("Invalid dialog range/options"); inputs.add(new Input(id, type, input.getString("label", id), input.getString("initial", ""), min, max, List.copyOf(options))); }
                            var buttons = new ArrayList<Button>(); for (var raw : value.getMapList("buttons")) { var button = new YamlConfiguration().createSection("button", raw); buttons.add(new Button(button.getString("label", "Done"), button.getString("command", ""))); }
                            // The 32-entry limit is checked only after every input and button has
                            // been parsed.
                            if (inputs.size() > 32 || buttons.size() > 32) throw new IllegalArgumentException("Dialog exceeds 32 inputs/buttons"); dialogs.put(key, new Dialog(value.getString("title", key), List.copyOf(value.getStringList("body")), List.copyOf(inputs), List.copyOf(buttons)));
                        }
                        case "liquids" -> {
                            var material = Material.matchMaterial(value.getString("material", "WATER")); double damage = value.getDouble("damage", 0); var effect = value.getString("effect", ""); int amplifier = value.getInt("amplifier", 0);
                            // An unmatched material is null, so it also fails the WATER-or-LAVA
                            // test.
                            if (material != Material.WATER && material != Material.LAVA || !Double.isFinite(damage) || damage < 0 || damage > 1000 || amplifier < 0 || amplifier > 255) throw new IllegalArgumentException("Invalid liquid material/damage/amplifier");
                            // Checking the effect here lets CustomLiquids look it up in the
                            // registry at tick time without validating it again.
                            if (!effect.isBlank() && (NamespacedKey.fromString(effect) == null || Registry.EFFECT.get(NamespacedKey.fromString(effect)) == null)) throw new IllegalArgumentException("Unknown liquid effect");
                            liquids.put(key, new Liquid(material, damage, effect, amplifier));
                        }
                        // Never reached, because the loop only walks the six section names above.
                        default -> {}
                    }
                }
            }
        }
        // Each equipment item yields a layers file with humanoid and humanoid_leggings entries,
        // and blank textures are left out.
        for (var item : items.values()) if (item.equipment() != null) {
            var equipment = item.equipment(); var layers = new JsonObject();
            for (var layer : List.of("humanoid", "humanoid_leggings")) {
                var texture = layer.equals("humanoid") ? equipment.humanoid() : equipment.leggings();
                if (texture.isBlank()) continue; var image = new JsonObject(); image.addProperty("texture", texture); var array = new JsonArray(); array.add(image); layers.add(layer, array);
            }
            // An asset "ns:path" is written to assets/ns/equipment/path.json.
            var json = new JsonObject(); json.add("layers", layers); var location = equipment.asset().split(":", 2); var path = "assets/" + location[0] + "/equipment/" + location[1] + ".json";
            var generated = json.toString().getBytes(StandardCharsets.UTF_8); var previous = resources.putIfAbsent(path, generated);
            // Items sharing an asset must generate byte-identical JSON, or loading fails.
            if (previous != null && !Arrays.equals(previous, generated)) throw new IllegalArgumentException("Conflicting equipment asset " + equipment.asset());
        }
        // sounds.json is written only when at least one sound names a file.
        if (!openItemsSounds.isEmpty()) resources.put("assets/openitems/sounds.json", openItemsSounds.toString().getBytes(StandardCharsets.UTF_8));
        // Map.copyOf makes the maps immutable but drops the TreeMap's sorted order.
        return new Data(Map.copyOf(screens), Map.copyOf(huds), Map.copyOf(sounds), Map.copyOf(icons), Map.copyOf(dialogs), Map.copyOf(liquids), Map.copyOf(resources));
    }
    private EngineContent() {}
}
