/*
 * Turns each .bbmodel JSON file under a models folder into a Model of bones and keyframed
 * animations, plus the resource-pack files needed to show it: textures, item definitions and
 * per-bone model JSON. compile walks the folder and hands each file to compileOne. compileOne
 * registers textures, indexes cubes, recurses through the outliner with compileBone, then parses
 * animations and checks combined bone scaling. Every generated file goes into one shared asset map
 * whose puts enforce the PackBuilder size and count limits, so overflowing them aborts the
 * compile. sample interpolates a sorted keyframe list at a time for playback.
 */
package dev.openitems;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.Strictness;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Stream;

@SuppressWarnings({
  "PMD.AvoidLiteralsInIfCondition",
  "PMD.DataClass",
  "PMD.NPathComplexity",
  "PMD.GodClass",
  "PMD.AvoidDuplicateLiterals",
  "PMD.AvoidCatchingGenericException"
})
final class ModelCompiler {

  private ModelCompiler() {}

  // Immutable three-component vector; every operation returns a new instance.
  record Vec(double x, double y, double z) {
    static final Vec ZERO = new Vec(0.0, 0.0, 0.0);
    static final Vec ONE = new Vec(1.0, 1.0, 1.0);

    Vec add(Vec other) {
      return new Vec(x + other.x, y + other.y, z + other.z);
    }

    Vec subtract(Vec other) {
      return new Vec(x - other.x, y - other.y, z - other.z);
    }

    Vec multiply(double value) {
      return new Vec(x * value, y * value, z * value);
    }

    /**
     * Linear blend where fraction 0 gives from and 1 gives to; 0.25 lands a quarter of the way
     * along.
     */
    static Vec lerp(Vec from, Vec to, double fraction) {
      return from.add(to.subtract(from).multiply(fraction));
    }
  }

  // step holds the value until the next key, and smooth selects Catmull-Rom blending in sample.
  // The three-argument form leaves smooth false.
  record Keyframe(double time, Vec value, boolean step, boolean smooth) {
    Keyframe(double time, Vec value, boolean step) {
      this(time, value, step, false);
    }
  }

  // Per-bone keyframes for each channel, each list sorted by time by compileOne.
  record Channels(List<Keyframe> position, List<Keyframe> rotation, List<Keyframe> scale) {}

  record Animation(String name, double length, boolean loop, Map<String, Channels> bones) {}

  // parent is the empty string for top-level bones, and itemModel is empty when the bone owns no
  // cubes. meshScale is the factor the bone's mesh was shrunk by.
  record Bone(String id, String parent, Vec origin, Vec rotation, double meshScale, String itemModel) {}

  record Model(String id, List<Bone> bones, Map<String, Animation> animations) {}

  record Compiled(Map<String, Model> models, Map<String, byte[]> assets) {}

  // Sorted asset map that keeps a running byte total and rejects any put that would break the
  // per-entry, total-size or entry-count limit.
  private static final class AssetMap extends TreeMap<String, byte[]> {
    private long bytes;

    @Override
    public byte[] put(String key, byte[] value) {
      byte[] previous = get(key);
      // Replacing a key swaps the old length for the new one: a total of 100 with a 30-byte entry
      // replaced by 50 bytes becomes 120.
      long total = bytes + value.length - (previous == null ? 0 : previous.length);
      // The count limit applies only to new keys, so overwriting still works at full capacity. The
      // check runs before any state changes, so a rejected put leaves both the map and the total
      // as they were.
      if (value.length > PackBuilder.MAX_ENTRY_BYTES || total > PackBuilder.MAX_TOTAL_BYTES || (previous == null && size() >= PackBuilder.MAX_ENTRIES)) {
        throw new IllegalArgumentException("Compiled model assets exceed pack limits");
      }
      bytes = total;
      return super.put(key, value);
    }
  }

  // Strict mode makes malformed model JSON fail rather than being parsed leniently.
  private static final Gson JSON = new GsonBuilder().setStrictness(Strictness.STRICT).create();

  static Compiled compile(Path root) throws Exception {
    Map<String, Model> models = new TreeMap<>();
    Map<String, byte[]> assets = new AssetMap();
    Path folder = root.resolve("models");
    // A missing models folder yields an empty result, not an error.
    if (Files.exists(folder)) {
      try (Stream<Path> files = Files.walk(folder)) {
        // Sorting fixes the compile order, so asset insertion and the first reported failure are
        // the same on every run.
        for (Path source :
            files
                .filter(file -> Files.isRegularFile(file) && file.toString().endsWith(".bbmodel"))
                .sorted()
                .toList()) {
          // Comparing real paths rejects files reached through links outside the root. Oversized
          // files are rejected before they are read.
          if (!source.toRealPath().startsWith(root.toRealPath())
              || Files.size(source) > PackBuilder.MAX_ENTRY_BYTES) {
            throw new IllegalArgumentException("Unsafe/oversized model " + source.getFileName());
          }
          String relative = folder.relativize(source).toString().replace('\\', '/');
          // Dropping the eight characters of .bbmodel turns props/chair.bbmodel, relative to the
          // models folder, into props/chair before it goes through ContentIds.id.
          String id = ContentIds.id(relative.substring(0, relative.length() - 8));
          try {
            models.put(id, compileOne(id, source, assets));
          } catch (Exception exception) {
            throw new IllegalArgumentException(
                source.getFileName() + ": " + exception.getMessage(), exception);
          }
        }
      }
    }
    // Both results are copied into immutable maps, so callers cannot add assets afterwards.
    return new Compiled(Map.copyOf(models), Map.copyOf(assets));
  }

  // Runs the full compile of one file against a throwaway asset map. This checks structure and
  // pack limits without keeping any output.
  static void validate(String id, Path source) throws Exception {
    compileOne(id, source, new AssetMap());
  }

  // Reads one model file and returns its bones and animations. As a side effect it writes the
  // textures and per-bone item and model files into assets.
  private static Model compileOne(String id, Path source, Map<String, byte[]> assets)
      throws Exception {
    JsonObject root = JSON.fromJson(Files.readString(source), JsonObject.class);
    Map<String, String> textures = new HashMap<>();
    // Output paths are numbered by texture index: the third texture of model props/chair becomes
    // assets/openitems/textures/model/props/chair/texture_2.png.
    JsonArray textureArray = array(root, "textures");
    for (int i = 0; i < textureArray.size(); i++) {
      JsonObject texture = textureArray.get(i).getAsJsonObject();
      String embedded = text(texture, "source", "");
      byte[] image;
      if (embedded.startsWith("data:image/png;base64,")) {
        // The length cap applies to the encoded string, before decoding.
        if (embedded.length() > 8192 * 3072) {
          throw new IllegalArgumentException("Embedded texture too large");
        }
        image =
            Base64.getDecoder()
                .decode(embedded.substring(embedded.indexOf(',') + 1));
      } else {
        // Without embedded data, the file named by name, or texture<i>.png when name is absent, is
        // read relative to the model's own folder.
        Path external =
            source
                .getParent()
                .resolve(text(texture, "name", "texture" + i + ".png"))
                .normalize();
        // Comparing real paths rejects names that climb out of the model folder, such as
        // ../other.png, and links that lead elsewhere. toRealPath also throws when the file does
        // not exist.
        if (!external.toRealPath().startsWith(source.getParent().toRealPath())
            || Files.size(external) > PackBuilder.MAX_ENTRY_BYTES) {
          throw new IllegalArgumentException("Model texture must be beside its .bbmodel");
        }
        image = Files.readAllBytes(external);
      }
      // The image must have at least 24 bytes and start with the PNG signature bytes before it is
      // stored.
      if (image.length < 24
          || image[0] != -119
          || image[1] != 'P'
          || image[2] != 'N'
          || image[3] != 'G') {
        throw new IllegalArgumentException("Invalid model PNG texture");
      }
      String textureId = "openitems:model/" + id + "/texture_" + i;
      assets.put("assets/openitems/textures/model/" + id + "/texture_" + i + ".png", image);
      // The same pack texture id is registered under the index, the uuid and the id, so a cube
      // face can reference the texture by any of them.
      textures.put(String.valueOf(i), textureId);
      textures.put(text(texture, "uuid", String.valueOf(i)), textureId);
      textures.put(text(texture, "id", String.valueOf(i)), textureId);
    }

    Map<String, JsonObject> elements = new LinkedHashMap<>();
    // Cubes are keyed by uuid, or by element_<position> when there is none, in file order. A
    // repeated uuid replaces the earlier cube.
    for (JsonElement entry : array(root, "elements")) {
      JsonObject element = entry.getAsJsonObject();
      String type = text(element, "type", "cube");
      if (!type.equals("cube")) {
        throw new IllegalArgumentException("Unsupported element type " + type + "; export cubes for this release");
      }
      elements.put(text(element, "uuid", "element_" + elements.size()), element);
    }
    // The 1..1024 count is taken after repeated uuids have collapsed.
    if (elements.isEmpty() || elements.size() > 1024) {
      throw new IllegalArgumentException("Models require 1..1024 cubes");
    }
    JsonObject resolution =
        root.has("resolution") ? root.getAsJsonObject("resolution") : new JsonObject();
    // Resolution defaults to 16 by 16 and is used later to turn pixel UVs into the 0..16 model
    // range.
    double textureWidth = number(resolution, "width", 16.0);
    double textureHeight = number(resolution, "height", 16.0);
    if (textureWidth <= 0 || textureHeight <= 0) {
      throw new IllegalArgumentException("Invalid texture resolution");
    }
    List<Bone> bones = new ArrayList<>();
    Set<String> referenced = new HashSet<>();
    // A synthetic bone with id root and a zero origin wraps the outliner, so top-level groups and
    // loose cube references all hang off one bone.
    JsonObject generatedRoot = new JsonObject();
    generatedRoot.addProperty("uuid", "root");
    generatedRoot.add("origin", vector(Vec.ZERO));
    generatedRoot.add("children", array(root, "outliner"));
    compileBone(id, generatedRoot, "", elements, referenced, textures, textureWidth, textureHeight, bones, assets);
    // Cubes not reached from the outliner are collected, in file order, into one extra top-level
    // bone called ungrouped.
    List<JsonElement> ungrouped =
        elements.entrySet().stream()
            .filter(element -> !referenced.contains(element.getKey()))
            .map(element -> (JsonElement) new JsonPrimitive(element.getKey()))
            .toList();
    if (!ungrouped.isEmpty()) {
      JsonObject group = new JsonObject();
      group.addProperty("uuid", "ungrouped");
      JsonArray children = new JsonArray();
      ungrouped.forEach(children::add);
      group.add("children", children);
      compileBone(id, group, "", elements, referenced, textures, textureWidth, textureHeight, bones, assets);
    }
    Map<String, Animation> animations = new LinkedHashMap<>();
    Set<String> boneIds = new HashSet<>();
    // Only animators whose key is a compiled bone id are used; any others are skipped silently.
    bones.forEach(bone -> boneIds.add(bone.id()));
    for (JsonElement entry : array(root, "animations")) {
      JsonObject animation = entry.getAsJsonObject();
      String animationName = text(animation, "name", "animation");
      double length = number(animation, "length", 1.0);
      // Length must be above 0 and at most 600 seconds, and it also bounds every keyframe time
      // below.
      if (length <= 0 || length > 600) {
        throw new IllegalArgumentException("Animation length must be 0..600 seconds");
      }
      Map<String, Channels> channels = new HashMap<>();
      if (animation.has("animators")) {
        for (Map.Entry<String, JsonElement> animator : animation.getAsJsonObject("animators").entrySet()) {
          if (!boneIds.contains(animator.getKey())) {
            continue;
          }
          Map<String, List<Keyframe>> mapped = new HashMap<>();
          // All three channel lists exist up front, so each Channels record gets three lists,
          // possibly empty.
          for (String channel : List.of("position", "rotation", "scale")) {
            mapped.put(channel, new ArrayList<>());
          }
          for (JsonElement frameElement : array(animator.getValue().getAsJsonObject(), "keyframes")) {
            JsonObject frame = frameElement.getAsJsonObject();
            // A keyframe without a channel counts as rotation.
            String channel = text(frame, "channel", "rotation");
            if (!mapped.containsKey(channel)) {
              throw new IllegalArgumentException("Unsupported animation channel " + channel);
            }
            String interpolation = text(frame, "interpolation", "linear");
            if (!Set.of("linear", "step", "catmullrom").contains(interpolation)) {
              throw new IllegalArgumentException(
                  "Unsupported interpolation " + interpolation + "; use linear, step or catmullrom in this release");
            }
            JsonArray points = array(frame, "data_points");
            if (points.isEmpty()) {
              throw new IllegalArgumentException("Animation keyframe has no data point");
            }
            // Only the first data point of a keyframe is used. Missing components default to 1 for
            // scale and 0 for the other channels.
            JsonObject point = points.get(0).getAsJsonObject();
            Vec value =
                new Vec(
                    number(point, "x", channel.equals("scale") ? 1.0 : 0.0),
                    number(point, "y", channel.equals("scale") ? 1.0 : 0.0),
                    number(point, "z", channel.equals("scale") ? 1.0 : 0.0));
            // Every component is capped at 2048 in magnitude, and scale components must also lie
            // within 0..16.
            if (Math.max(Math.abs(value.x()), Math.max(Math.abs(value.y()), Math.abs(value.z())))
                    > 2048.0
                || (channel.equals("scale")
                    && (value.x() < 0.0 || value.y() < 0.0 || value.z() < 0.0
                        || value.x() > 16.0 || value.y() > 16.0 || value.z() > 16.0))) {
              throw new IllegalArgumentException(
                  "Animation vector/scale exceeds supported limits");
            }
            if (mapped.get(channel).size() >= 10_000) {
              throw new IllegalArgumentException("Animation channel exceeds 10000 keyframes");
            }
            double time = number(frame, "time", 0.0);
            if (time < 0.0 || time > length) {
              throw new IllegalArgumentException("Keyframe time outside animation length");
            }
            mapped.get(channel)
                .add(
                    new Keyframe(
                        time,
                        value,
                        interpolation.equals("step"),
                        interpolation.equals("catmullrom")));
          }
          // sample's binary search relies on this time order. List.sort is stable, so keyframes
          // with equal times keep their file order.
          for (List<Keyframe> frames : mapped.values()) {
            frames.sort(Comparator.comparingDouble(Keyframe::time));
          }
          channels.put(
              animator.getKey(),
              new Channels(
                  List.copyOf(mapped.get("position")),
                  List.copyOf(mapped.get("rotation")),
                  List.copyOf(mapped.get("scale"))));
        }
      }
      // Animation names must be unique, and loop is true only when the loop field is exactly loop.
      if (animations.put(
              animationName,
              new Animation(
                  animationName,
                  length,
                  text(animation, "loop", "once").equals("loop"),
                  Map.copyOf(channels)))
          != null) {
        throw new IllegalArgumentException("Duplicate animation " + animationName);
      }
    }
    // Bones are listed parent-first, so each parent's combined scale is known before its children.
    Map<String, Double> globalScale = new HashMap<>();
    // A bone's own factor is its largest scale component across every animation, never below 1.
    // Multiplying by the parent's factor gives the combined value: a parent of 4 and a child of 8
    // give 32, and anything over 64 is rejected.
    for (Bone bone : bones) {
      double scale = 1.0;
      for (Animation animation : animations.values()) {
        Channels channels = animation.bones().get(bone.id());
        if (channels == null) {
          continue;
        }
        for (Keyframe frame : channels.scale()) {
          scale =
              Math.max(
                  scale, Math.max(frame.value().x(), Math.max(frame.value().y(), frame.value().z())));
        }
      }
      // Top-level bones have a blank parent and multiply by 1.
      scale *= bone.parent().isBlank() ? 1.0 : globalScale.get(bone.parent());
      if (scale > 64) {
        throw new IllegalArgumentException("Combined bone scaling exceeds 64 at " + bone.id());
      }
      globalScale.put(bone.id(), scale);
    }
    return new Model(id, List.copyOf(bones), Map.copyOf(animations));
  }

  // Creates one Bone for a group and, if it owns cubes, writes its item definition and model JSON.
  // It then recurses depth-first into child groups, so each parent is listed before its children.
  private static void compileBone(String model, JsonObject group, String parent,
      Map<String, JsonObject> elements, Set<String> referenced, Map<String, String> textures,
      double textureWidth, double textureHeight, List<Bone> bones, Map<String, byte[]> assets) {
    // The cap is checked before adding, so the call for a 129th bone fails.
    if (bones.size() >= 128) {
      throw new IllegalArgumentException("Model exceeds 128 bones");
    }
    // bones.size() here is the index this bone will take; it numbers both the fallback id and the
    // bone_<n> asset paths.
    String boneId = text(group, "uuid", "bone_" + bones.size());
    if (bones.stream().anyMatch(bone -> bone.id().equals(boneId))) {
      throw new IllegalArgumentException("Duplicate bone " + boneId);
    }
    Vec origin = vec(group.get("origin"), Vec.ZERO);
    Vec boneRotation = vec(group.get("rotation"), Vec.ZERO);
    List<JsonObject> boneElements = new ArrayList<>();
    List<JsonObject> childGroups = new ArrayList<>();
    // Object children are nested groups and string children name cubes. Strings that name no known
    // cube are ignored.
    for (JsonElement child : array(group, "children")) {
      if (child.isJsonObject()) {
        childGroups.add(child.getAsJsonObject());
      } else if (elements.containsKey(child.getAsString())) {
        // A false result from Set.add means another bone already claimed this cube.
        if (!referenced.add(child.getAsString())) {
          throw new IllegalArgumentException("Cube belongs to multiple bones");
        }
        boneElements.add(elements.get(child.getAsString()));
      }
    }
    // Shrink the mesh so every cube fits the model space; the bone scales it back up.
    double maxDistance = 24.0;
    for (JsonObject element : boneElements) {
      for (String corner : List.of("from", "to", "origin")) {
        // A missing corner defaults to the bone origin and so adds no distance.
        Vec position = vec(element.get(corner), origin);
        Vec relative = position.subtract(origin);
        maxDistance =
            Math.max(
                maxDistance,
                Math.max(
                    Math.abs(relative.x()),
                    Math.max(Math.abs(relative.y()), Math.abs(relative.z()))));
      }
    }
    // The scale is never below 1. A cube corner 48 units from the origin gives scale 2, which
    // halves local coordinates so they stay within 24 of the centre.
    double scale = maxDistance / 24.0;
    String itemModel = "";
    if (!boneElements.isEmpty()) {
      itemModel = "openitems:model/" + model + "/bone_" + bones.size();
      JsonObject itemDefinition = new JsonObject();
      JsonObject modelReference = new JsonObject();
      modelReference.addProperty("type", "minecraft:model");
      modelReference.addProperty("model", itemModel);
      itemDefinition.add("model", modelReference);
      assets.put(
          "assets/openitems/items/model/" + model + "/bone_" + bones.size() + ".json",
          bytes(itemDefinition));

      JsonObject modelJson = new JsonObject();
      JsonObject textureDefinitions = new JsonObject();
      // Numeric keys are texture indexes, so tex0, tex1 and so on map to every texture of the
      // model.
      textures.forEach(
          (textureName, textureId) -> {
            if (textureName.matches("[0-9]+")) {
              textureDefinitions.addProperty("tex" + textureName, textureId);
            }
          });
      JsonArray outputElements = new JsonArray();
      for (JsonObject element : boneElements) {
        JsonObject output = new JsonObject();
        // Corners are made relative to the bone origin, divided by the scale and shifted by 8 so
        // the origin lands at the model centre. For example, from 10 with origin 2 and scale 1
        // becomes 16.
        Vec localFrom = vec(element.get("from"), Vec.ZERO).subtract(origin).multiply(1.0 / scale);
        Vec localTo = vec(element.get("to"), Vec.ZERO).subtract(origin).multiply(1.0 / scale);
        output.add("from", vector(localFrom.add(new Vec(8.0, 8.0, 8.0))));
        output.add("to", vector(localTo.add(new Vec(8.0, 8.0, 8.0))));
        JsonObject faces = new JsonObject();
        JsonObject inputFaces = element.has("faces") ? element.getAsJsonObject("faces") : new JsonObject();
        for (Map.Entry<String, JsonElement> faceEntry : inputFaces.entrySet()) {
          JsonObject inputFace = faceEntry.getValue().getAsJsonObject();
          // A face with no texture, or a null one, is left out of the output.
          if (!inputFace.has("texture") || inputFace.get("texture").isJsonNull()) {
            continue;
          }
          String textureId = textures.get(inputFace.get("texture").getAsString());
          if (textureId == null) {
            throw new IllegalArgumentException("Unknown cube texture");
          }
          // Each face adds its own alias, numbered from the current entry count and pointing at
          // the resolved pack texture.
          String alias = "tex" + textureDefinitions.size();
          textureDefinitions.addProperty(alias, textureId);
          JsonObject face = new JsonObject();
          face.addProperty("texture", "#" + alias);
          if (inputFace.has("uv")) {
            JsonArray uv = inputFace.getAsJsonArray("uv");
            JsonArray mapped = new JsonArray();
            if (uv.size() != 4) {
              throw new IllegalArgumentException("Cube UV requires four numbers");
            }
            // Even positions are u values scaled by width and odd ones are v values scaled by
            // height: u 32 on a 64-wide texture becomes 8.
            for (int i = 0; i < 4; i++) {
              mapped.add(
                  uv.get(i).getAsDouble()
                      * 16.0
                      / (i % 2 == 0 ? textureWidth : textureHeight));
            }
            face.add("uv", mapped);
          }
          if (inputFace.has("rotation")) {
            face.add("rotation", inputFace.get("rotation"));
          }
          faces.add(faceEntry.getKey(), face);
        }
        output.add("faces", faces);
        Vec cubeRotation = vec(element.get("rotation"), Vec.ZERO);
        // Counts the axes with a non-zero angle; only zero or one axis is accepted.
        int axes =
            (cubeRotation.x() == 0 ? 0 : 1)
                + (cubeRotation.y() == 0 ? 0 : 1)
                + (cubeRotation.z() == 0 ? 0 : 1);
        if (axes > 1) {
          throw new IllegalArgumentException("Multi-axis cube rotations must be moved to bones");
        }
        if (axes == 1) {
          double angle =
              cubeRotation.x() != 0
                  ? cubeRotation.x()
                  : cubeRotation.y() != 0 ? cubeRotation.y() : cubeRotation.z();
          // A single-axis cube rotation must be exactly -45, -22.5, 22.5 or 45.
          if (!Set.of(-45.0, -22.5, 22.5, 45.0).contains(angle)) {
            throw new IllegalArgumentException(
                "Move unsupported cube rotation to a bone: " + angle);
          }
          JsonObject rotation = new JsonObject();
          rotation.addProperty("axis", cubeRotation.x() != 0 ? "x" : cubeRotation.y() != 0 ? "y" : "z");
          rotation.addProperty("angle", angle);
          // The pivot gets the same relative, scaled and shifted transform as the cube corners,
          // and defaults to the bone origin.
          rotation.add(
              "origin",
              vector(vec(element.get("origin"), origin).subtract(origin).multiply(1.0 / scale)
                  .add(new Vec(8.0, 8.0, 8.0))));
          output.add("rotation", rotation);
        }
        outputElements.add(output);
      }
      modelJson.add("textures", textureDefinitions);
      modelJson.add("elements", outputElements);
      assets.put(
          "assets/openitems/models/model/" + model + "/bone_" + bones.size() + ".json",
          bytes(modelJson));
    }
    // The bone is added before its children, which keeps parents ahead of children and gives the
    // children the following asset indexes.
    bones.add(new Bone(boneId, parent, origin, boneRotation, scale, itemModel));
    for (JsonObject child : childGroups) {
      compileBone(model, child, boneId, elements, referenced, textures, textureWidth, textureHeight, bones, assets);
    }
  }

  // Returns the value at time from keys sorted by time. An empty list gives fallback, a time
  // before the first key gives the first value, and a time after the last key gives the last
  // value.
  static Vec sample(List<Keyframe> keys, double time, Vec fallback) {
    if (keys.isEmpty()) {
      return fallback;
    }
    if (time < keys.getFirst().time()) {
      return keys.getFirst().value();
    }
    // Binary search for the first key whose time is greater than time. With keys at 0, 1 and 2 and
    // a time of 1.5, low ends at 2, so a is the key at 1 and b the key at 2.
    int low = 0;
    int high = keys.size();
    while (low < high) {
      int mid = (low + high) >>> 1;
      if (keys.get(mid).time() <= time) {
        low = mid + 1;
      } else {
        high = mid;
      }
    }
    // low equal to the size means time is at or after the last key's time.
    if (low == keys.size()) {
      return keys.getLast().value();
    }
    Keyframe a = keys.get(low - 1);
    Keyframe b = keys.get(low);
    // A step key holds its value over the whole segment up to b.
    if (a.step()) {
      return a.value();
    }
    // a.time is at most time and b.time is strictly greater, so the divisor is positive and mu
    // lies in 0..1. At 1.5 between keys at 1 and 2, mu is 0.5.
    double mu = (time - a.time()) / (b.time() - a.time());
    // Only a's interpolation mode decides how the segment up to b is blended.
    if (!a.smooth()) {
      return Vec.lerp(a.value(), b.value(), mu);
    }
    // Catmull-Rom spline through the neighbouring keyframes.
    Vec p0 = keys.get(Math.max(0, low - 2)).value();
    Vec p1 = a.value();
    Vec p2 = b.value();
    // At the ends the missing neighbour is clamped to the first or last key, so p0 equals p1 on
    // the first segment and p3 equals p2 on the last.
    Vec p3 = keys.get(Math.min(keys.size() - 1, low + 1)).value();
    // Cubic in mu that gives p1 at mu 0 and p2 at mu 1, with tangents taken from the outer
    // neighbours.
    return p1.multiply(2.0)
        .add(p2.subtract(p0).multiply(mu))
        .add(
            p0.multiply(2.0)
                .subtract(p1.multiply(5.0))
                .add(p2.multiply(4.0))
                .subtract(p3)
                .multiply(mu * mu))
        .add(
            p1.multiply(3.0)
                .subtract(p0)
                .subtract(p2.multiply(3.0))
                .add(p3)
                .multiply(mu * mu * mu))
        .multiply(0.5);
  }

  // A missing or non-array field reads as an empty array, so absent lists are simply skipped.
  private static JsonArray array(JsonObject object, String name) {
    return object.has(name) && object.get(name).isJsonArray()
        ? object.getAsJsonArray(name)
        : new JsonArray();
  }

  // A JSON null counts as missing and yields the fallback.
  private static String text(JsonObject object, String name, String fallback) {
    return object.has(name) && !object.get(name).isJsonNull()
        ? object.get(name).getAsString()
        : fallback;
  }

  // Rejects NaN and infinite values, whether they were read or defaulted.
  private static double number(JsonObject object, String name, double fallback) {
    double value = object.has(name) ? object.get(name).getAsDouble() : fallback;
    if (!Double.isFinite(value)) {
      throw new IllegalArgumentException("Invalid numeric value " + name);
    }
    return value;
  }

  // An absent or null element gives the fallback. Otherwise exactly three finite components, each
  // at most 2048 in magnitude, are required.
  private static Vec vec(JsonElement element, Vec fallback) {
    if (element == null || element.isJsonNull()) {
      return fallback;
    }
    JsonArray values = element.getAsJsonArray();
    if (values.size() != 3) {
      throw new IllegalArgumentException("Expected three-vector");
    }
    Vec vector =
        new Vec(
            values.get(0).getAsDouble(),
            values.get(1).getAsDouble(),
            values.get(2).getAsDouble());
    if (!Double.isFinite(vector.x())
        || !Double.isFinite(vector.y())
        || !Double.isFinite(vector.z())
        || Math.abs(vector.x()) > 2048.0
        || Math.abs(vector.y()) > 2048.0
        || Math.abs(vector.z()) > 2048.0) {
      throw new IllegalArgumentException("Invalid vector");
    }
    return vector;
  }

  private static JsonArray vector(Vec value) {
    JsonArray result = new JsonArray();
    result.add(value.x());
    result.add(value.y());
    result.add(value.z());
    return result;
  }

  // Serializes the object compactly as UTF-8 bytes for the asset map.
  private static byte[] bytes(JsonObject value) {
    return value.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
  }
}
