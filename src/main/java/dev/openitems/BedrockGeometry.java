/*
 * Converts item definitions under assets/openitems/items into Bedrock client-entity assets:
 * texture PNGs, one geometry file and one render controller per texture, one entity file per
 * model, a shared display-transform animation, and a catalog entry per model. compile walks the
 * input paths in sorted order. For each path, resolve merges the model's parent chain and convert
 * stages that model's assets in a private map. The staged assets are merged into the output only
 * after budget and identifier-collision checks pass; any failure turns into a warning instead.
 * Output names come from key, a truncated SHA-256 of the content id.
 */
package dev.openitems;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Holds only static members; the private constructor at the end prevents instances.
 */
final class BedrockGeometry {

  /** Entity property suffixes queried by the display transform animation. */
  static final List<String> PROPERTIES = List.of(
      "tx", "ty", "tz", "lz", "ly", "lx", "sx", "sy", "sz", "rz", "ry", "rx",
      "ftx", "fty", "ftz", "frx", "fry", "frz", "fsx", "fsy", "fsz");

  /**
   * assets maps output paths to file bytes, catalog is the wrapper object built in compile, and
   * warnings holds one message per skipped model.
   */
  record Result(Map<String, byte[]> assets, JsonObject catalog, List<String> warnings) {}

  /**
   * A texture id in the minecraft: namespace can be converted only if it has an entry here;
   * convert rejects any other.
   */
  private static final Map<String, String> VANILLA = Map.of(
      "minecraft:block/polished_deepslate", "textures/blocks/deepslate/polished_deepslate",
      "minecraft:block/gold_block", "textures/blocks/gold_block",
      "minecraft:block/redstone_block", "textures/blocks/redstone_block",
      "minecraft:block/oak_planks", "textures/blocks/planks_oak");

  /**
   * Pretty-printing instance used by bytes() and to turn a texture's cube list into a JSON array.
   */
  private static final Gson JSON = new GsonBuilder().setPrettyPrinting().create();

  /**
   * model is the merged model JSON; textures maps alias names (without '#') to texture references,
   * with child entries overriding inherited ones.
   */
  record Resolved(JsonObject model, Map<String, String> textures) {}

  /**
   * Formats the first 16 digest bytes as 32 lowercase hex characters, so the same id always yields
   * the same key. Distinct ids can still share a key, which compile checks for entity ids and
   * convert checks for texture paths.
   */
  static String key(String id) {
    try {
      // Every Java platform must provide SHA-256, so the checked exception is only rethrown
      // unchecked.
      return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
          .digest(id.getBytes(StandardCharsets.UTF_8)), 0, 16);
    } catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
  }

  /**
   * The result is "openitems:display_" followed by the 32-character key of the item model id.
   */
  static String entityId(String itemModel) {
    return "openitems:display_" + key(itemModel);
  }

  /**
   * Reads input without changing it. Each accepted model adds its assets and a catalog entry; each
   * rejected model adds only a warning.
   */
  static Result compile(Map<String, byte[]> input) {
    Map<String, byte[]> assets = new TreeMap<>();
    JsonObject catalog = new JsonObject();
    List<String> warnings = new ArrayList<>();
    Map<String, String> ids = new HashMap<>();
    // Sorting the paths fixes the processing order, so the same input always yields the same
    // output and the same models hit the budgets.
    for (String path : new TreeSet<>(input.keySet())) {
      if (!path.startsWith("assets/openitems/items/") || !path.endsWith(".json")) continue;
      // Strips the prefix and the 5-character ".json" suffix, e.g.
      // "assets/openitems/items/tools/ruby.json" becomes "openitems:tools/ruby".
      String model = "openitems:" +
          path.substring("assets/openitems/items/".length(), path.length() - 5);
      // Each model stages into its own map so that a failure part-way through leaves no partial
      // output behind.
      Map<String, byte[]> staged = new TreeMap<>();
      try {
        // catalog.size() counts accepted models, so once 4096 are accepted every later model is
        // skipped with a warning.
        if (catalog.size() >= 4096) throw new IllegalArgumentException(
            "world model definition budget of 4096 exceeded");
        JsonObject root = parse(input.get(path)).getAsJsonObject("model");
        if (!root.get("type").getAsString().equals("minecraft:model"))
          throw new IllegalArgumentException("requires a direct minecraft:model item definition");
        // A fresh chain set per model, so parent-cycle and depth detection apply to this model's
        // ancestry only.
        Resolved resolved = resolve(root.get("model").getAsString(), input, new HashSet<>());
        // The id is recorded before conversion, so a model that later fails still holds its entity
        // id. Only a different model mapping to the same hash is rejected.
        String previous = ids.putIfAbsent(entityId(model), model);
        if (previous != null && !previous.equals(model))
          throw new IllegalArgumentException("Bedrock model identifier hash collision");
        JsonObject result = convert(model, resolved, input, staged);
        // The sizes and byte totals are added without removing duplicates. A path already present
        // in assets, such as the shared animation file, therefore counts again.
        if (assets.size() + staged.size() > 8000
            || byteCount(assets) + byteCount(staged) > 100663296L)
          throw new IllegalArgumentException("Bedrock geometry budget exceeded");
        // A staged path that already exists with identical bytes is allowed; this covers the
        // shared animation and a texture used by several models. Different bytes under the same
        // path reject the whole model.
        for (var asset : staged.entrySet()) {
          byte[] old = assets.get(asset.getKey());
          if (old != null && !Arrays.equals(old, asset.getValue()))
            throw new IllegalArgumentException("Bedrock generated asset identifier collision");
        }
        assets.putAll(staged);
        catalog.add(model, result);
      } catch (RuntimeException e) {
        warnings.add(model + ": world visual skipped: " + e.getMessage());
      }
    }
    JsonObject wrapper = new JsonObject();
    wrapper.addProperty("format_version", 1);
    wrapper.add("models", catalog);
    // assets is a TreeMap, so the unmodifiable view lists paths in sorted order.
    return new Result(Collections.unmodifiableMap(assets), wrapper, List.copyOf(warnings));
  }

  private static long byteCount(Map<String, byte[]> assets) {
    return assets.values().stream().mapToLong(value -> value.length).sum();
  }

  /**
   * Recursively merges a model with its ancestors. chain holds the ids already visited on this
   * path. A repeated id is treated as a cycle, and a 33rd distinct id counts as too deep. The id
   * is first normalized through ContentIds.location, so the checks and lookups use that result.
   */
  private static Resolved resolve(String id, Map<String, byte[]> input, Set<String> chain) {
    id = ContentIds.location(id);
    if (!chain.add(id) || chain.size() > 32)
      throw new IllegalArgumentException("cyclic/deep model parent");
    // These built-in parents have no file. They yield only a flat marker, which convert turns into
    // a single textured plane.
    if (Set.of("minecraft:item/generated", "minecraft:item/handheld").contains(id)) {
      JsonObject model = new JsonObject();
      model.addProperty("openitems_flat", true);
      return new Resolved(model, new TreeMap<>());
    }
    // Built-in full block from 0 to 16 on all axes, with every face using the "#all" alias that
    // the child model must define.
    if (id.equals("minecraft:block/cube_all")) {
      JsonObject model = new JsonObject();
      JsonObject element = new JsonObject();
      element.add("from", array(0, 0, 0));
      element.add("to", array(16, 16, 16));
      JsonObject faces = new JsonObject();
      for (String face : List.of("north", "south", "east", "west", "up", "down")) {
        JsonObject value = new JsonObject();
        value.addProperty("texture", "#all");
        faces.add(face, value);
      }
      element.add("faces", faces);
      JsonArray elements = new JsonArray();
      elements.add(element);
      model.add("elements", elements);
      return new Resolved(model, new TreeMap<>());
    }
    // Maps the id to a file path, e.g. "openitems:item/ruby" becomes
    // "assets/openitems/models/item/ruby.json".
    String[] parts = id.split(":", 2);
    byte[] bytes = input.get("assets/" + parts[0] + "/models/" + parts[1] + ".json");
    if (bytes == null) throw new IllegalArgumentException("unsupported/missing parent " + id);
    JsonObject local = parse(bytes);
    JsonObject model = new JsonObject();
    Map<String, String> textures = new TreeMap<>();
    // The parent is merged first so that the child's entries below override it. The deep copy
    // keeps the object returned for the parent unchanged.
    if (local.has("parent")) {
      Resolved parent = resolve(local.get("parent").getAsString(), input, chain);
      model = parent.model().deepCopy();
      textures.putAll(parent.textures());
    }
    // Child texture aliases replace inherited ones with the same name; all others are kept.
    if (local.has("textures")) local.getAsJsonObject("textures").entrySet()
        .forEach(entry -> textures.put(entry.getKey(), entry.getValue().getAsString()));
    // Other top-level keys such as elements or display replace the inherited value whole rather
    // than merging into it.
    for (var entry : local.entrySet()) if (!entry.getKey().equals("textures")
        && !entry.getKey().equals("parent")) model.add(entry.getKey(), entry.getValue().deepCopy());
    // A model that defines its own elements stops being flat, even when its ancestor is
    // item/generated.
    if (local.has("elements")) model.remove("openitems_flat");
    return new Resolved(model, textures);
  }

  /**
   * Follows '#' aliases until a non-alias reference is reached. For example, with textures
   * {layer0:"#base", base:"openitems:item/ruby"}, "#layer0" resolves to "#base" and then to
   * "openitems:item/ruby". Revisiting an alias or finding no entry throws.
   */
  private static String texture(String reference, Map<String, String> textures) {
    Set<String> seen = new HashSet<>();
    while (reference.startsWith("#")) {
      if (!seen.add(reference)) throw new IllegalArgumentException("cyclic texture alias");
      reference = textures.get(reference.substring(1));
      if (reference == null) throw new IllegalArgumentException("missing texture alias");
    }
    return ContentIds.location(reference);
  }

  /**
   * Writes every asset for one model into the given map (compile passes its staging map) and
   * returns the model's catalog entry. Cubes are grouped by resolved texture, and each texture
   * becomes its own part with its own geometry and render controller.
   */
  private static JsonObject convert(String model, Resolved resolved,
      Map<String, byte[]> input, Map<String, byte[]> assets) {
    // Asset names and geometry ids use the entity id without its namespace.
    String entityId = entityId(model);
    String key = entityId.substring("openitems:".length());
    JsonObject root = resolved.model();
    // The flat path is taken only when the marker is present and the model has no elements.
    boolean flat = root.has("openitems_flat") && !root.has("elements");
    // The TreeMap orders parts by texture id, which fixes the part0, part1 numbering below.
    Map<String, List<JsonObject>> byTexture = new TreeMap<>();
    if (flat) {
      // Exactly one layer is supported: layer0 must exist and layer1 must not.
      if (!resolved.textures().containsKey("layer0") || resolved.textures().containsKey("layer1"))
        throw new IllegalArgumentException("requires one flat texture layer");
      String texture = texture("#layer0", resolved.textures());
      // Zero-depth 16 by 16 plane centred on X and Y. The south UV has negative width, so the back
      // shows the image mirrored.
      JsonObject cube = new JsonObject();
      cube.add("origin", array(-8, -8, 0));
      cube.add("size", array(16, 16, 0));
      JsonObject uv = new JsonObject();
      uv.add("north", uv(0, 0, 16, 16));
      uv.add("south", uv(16, 0, -16, 16));
      cube.add("uv", uv);
      byTexture.put(texture, new ArrayList<>(List.of(cube)));
    } else {
      if (!root.has("elements") || root.getAsJsonArray("elements").isEmpty()
          || root.getAsJsonArray("elements").size() > 1024)
        throw new IllegalArgumentException("requires 1..1024 cubes");
      for (JsonElement raw : root.getAsJsonArray("elements")) {
        JsonObject element = raw.getAsJsonObject();
        // A missing from or to defaults to the full-block bound on that side.
        double[] from = vec(element, "from", new double[] {0, 0, 0});
        double[] to = vec(element, "to", new double[] {16, 16, 16});
        // Zero-thickness cubes are allowed (to equal to from), but inverted bounds or any
        // coordinate beyond 4096 in magnitude are not.
        for (int i = 0; i < 3; i++) {
          if (to[i] < from[i] || Math.abs(to[i]) > 4096 || Math.abs(from[i]) > 4096)
            throw new IllegalArgumentException("invalid cube bounds");
        }
        // Faces are grouped by texture, so an element using two textures becomes two cubes with
        // the same bounds, each carrying only its own faces.
        Map<String, JsonObject> faceUvs = new TreeMap<>();
        for (var entry : element.getAsJsonObject("faces").entrySet()) {
          JsonObject face = entry.getValue().getAsJsonObject();
          if (!face.has("texture")) continue;
          if (face.has("rotation") && face.get("rotation").getAsInt() != 0)
            throw new IllegalArgumentException("rotated face UVs require a Bedrock override");
          String textureName =
              texture(face.get("texture").getAsString(), resolved.textures());
          // When the face gives no uv, it is derived from the cube bounds; e.g. the south face of
          // from (2,0,4) to (14,8,12) gets [2, 8, 14, 16].
          double[] defaults = defaultUv(entry.getKey(), from, to);
          double[] uv = vec4(face, "uv", defaults);
          // The X axis is mirrored, so east and west faces trade places.
          String bedrockFace = switch (entry.getKey()) {
            case "east" -> "west"; case "west" -> "east"; default -> entry.getKey();
          };
          if (!Set.of("north", "south", "east", "west", "up", "down").contains(bedrockFace))
            throw new IllegalArgumentException("unknown cube face");
          // A Java uv [u1,v1,u2,v2] becomes start (u2,v1) with size (u1-u2, v2-v1). Using the
          // example above, [2,8,14,16] gives uv [14,8] and size [-12,8]; the negative width
          // mirrors the face to match the flipped X axis.
          faceUvs.computeIfAbsent(textureName, ignored -> new JsonObject()).add(bedrockFace,
              uv(uv[2], uv[1], uv[0] - uv[2], uv[3] - uv[1]));
        }
        for (var entry : faceUvs.entrySet()) {
          JsonObject cube = new JsonObject();
          // X is mirrored around 8 and Y and Z are shifted by -8. For from (2,0,4) and to
          // (14,8,12), the origin is (-6,-8,-4) and the size is (12,8,8).
          cube.add("origin", array(8 - to[0], from[1] - 8, from[2] - 8));
          cube.add("size", array(to[0] - from[0], to[1] - from[1], to[2] - from[2]));
          cube.add("uv", entry.getValue());
          // The element's rotation is repeated on each per-texture cube so that split cubes still
          // turn together.
          if (element.has("rotation")) {
            JsonObject rotation = element.getAsJsonObject("rotation");
            if (rotation.has("rescale") && rotation.get("rescale").getAsBoolean())
              throw new IllegalArgumentException("rescaled cube rotations require a Bedrock override");
            // The rotation origin defaults to the block centre (8,8,8).
            double[] origin = vec(rotation, "origin", new double[] {8, 8, 8});
            double[] angle = new double[3];
            int axis = switch (rotation.get("axis").getAsString()) {
              case "x" -> 0; case "y" -> 1; case "z" -> 2;
              default -> throw new IllegalArgumentException("invalid rotation axis");
            };
            // The angle keeps its sign on X and is negated on Y and Z; e.g. axis "y" with angle 45
            // gives [0,-45,0]. The pivot uses the same mirrored mapping as the cube origin.
            angle[axis] = rotation.get("angle").getAsDouble() * (axis == 0 ? 1 : -1);
            cube.add("rotation", array(angle));
            cube.add("pivot", array(8 - origin[0], origin[1] - 8, origin[2] - 8));
          }
          byTexture.computeIfAbsent(entry.getKey(), ignored -> new ArrayList<>()).add(cube);
        }
      }
    }
    // An element model whose faces all lack textures leaves this map empty and is rejected here,
    // as is a model with more than 16 textures.
    if (byTexture.isEmpty() || byTexture.size() > 16)
      throw new IllegalArgumentException("requires 1..16 textures");
    JsonObject description = new JsonObject();
    description.addProperty("identifier", entityId);
    JsonObject textureMap = new JsonObject();
    JsonObject geometryMap = new JsonObject();
    JsonObject materialMap = new JsonObject();
    materialMap.addProperty("default", "entity_alphatest");
    JsonArray controllerList = new JsonArray();
    JsonObject controllerMap = new JsonObject();
    int layer = 0;
    for (var entry : byTexture.entrySet()) {
      // Vanilla textures keep the default 16 by 16; custom PNGs overwrite these values with their
      // real size.
      int textureWidth = 16;
      int textureHeight = 16;
      String texturePath;
      if (entry.getKey().startsWith("minecraft:")) {
        texturePath = VANILLA.get(entry.getKey());
        if (texturePath == null) throw new IllegalArgumentException(
            "no verified Bedrock vanilla texture path for " + entry.getKey());
      } else {
        String[] id = entry.getKey().split(":", 2);
        byte[] png = input.get("assets/" + id[0] + "/textures/" + id[1] + ".png");
        // The first two bytes are checked against the PNG signature. At least 24 bytes are needed
        // because the height is read from bytes 20 to 23.
        if (png == null || png.length < 24 || png[0] != (byte) 0x89 || png[1] != 'P')
          throw new IllegalArgumentException("missing PNG " + entry.getKey());
        // The width and height are the big-endian IHDR fields at offsets 16 and 20; ByteBuffer
        // reads big-endian by default.
        textureWidth = ByteBuffer.wrap(png).getInt(16);
        textureHeight = ByteBuffer.wrap(png).getInt(20);
        if (textureWidth < 1 || textureHeight < 1 || textureWidth > 4096 || textureHeight > 4096)
          throw new IllegalArgumentException("invalid texture dimensions");
        texturePath = "textures/openitems/world/" + key(entry.getKey());
        // This check catches only collisions within this model's staging map; compile checks the
        // same path against earlier models.
        byte[] old = assets.putIfAbsent(texturePath + ".png", png);
        if (old != null && !Arrays.equals(old, png))
          throw new IllegalArgumentException("Bedrock texture identifier hash collision");
      }
      // Rescales each face's uv and uv_size from 16-unit space to pixels. For a 32-pixel-wide
      // texture, u 14 becomes 28 and width -12 becomes -24. This edits the cube objects in place,
      // so it must run before they are serialized below.
      for (JsonObject cube : entry.getValue()) for (var face : cube.getAsJsonObject("uv").entrySet()) {
        JsonObject uv = face.getValue().getAsJsonObject();
        for (String field : List.of("uv", "uv_size")) {
          JsonArray value = uv.getAsJsonArray(field);
          value.set(0, new JsonPrimitive(value.get(0).getAsDouble() * textureWidth / 16.0));
          value.set(1, new JsonPrimitive(value.get(1).getAsDouble() * textureHeight / 16.0));
        }
      }
      // Parts are numbered part0, part1, and so on, in texture-id order.
      String name = "part" + layer++;
      String geometry = "geometry." + key + "." + name;
      textureMap.addProperty(name, texturePath);
      geometryMap.addProperty(name, geometry);
      JsonObject geometryDescription = new JsonObject();
      geometryDescription.addProperty("identifier", geometry);
      geometryDescription.addProperty("texture_width", textureWidth);
      geometryDescription.addProperty("texture_height", textureHeight);
      geometryDescription.addProperty("visible_bounds_width", 128);
      geometryDescription.addProperty("visible_bounds_height", 128);
      geometryDescription.add("visible_bounds_offset", array(0, 0, 0));
      JsonObject geometryFile = new JsonObject();
      geometryFile.add("description", geometryDescription);
      // Each geometry gets its own chain of transform bones, with the mesh bone under fixed_scale,
      // so every transform in the chain applies to the cubes.
      JsonArray geometryBones = transformBones();
      JsonObject bone = bone("mesh", "fixed_scale");
      bone.add("cubes", JSON.toJsonTree(entry.getValue()));
      geometryBones.add(bone);
      geometryFile.add("bones", geometryBones);
      JsonObject file = new JsonObject();
      file.addProperty("format_version", "1.12.0");
      JsonArray geometryArray = new JsonArray();
      geometryArray.add(geometryFile);
      file.add("minecraft:geometry", geometryArray);
      assets.put("models/entity/openitems/" + key + "_" + name + ".geo.json", bytes(file));
      // One controller per part binds Geometry.partN, Texture.partN and the default material for
      // all bones ("*").
      String controller = "controller.render.openitems." + key + "." + name;
      controllerList.add(controller);
      JsonObject render = new JsonObject();
      render.addProperty("geometry", "Geometry." + name);
      JsonArray materials = new JsonArray();
      JsonObject material = new JsonObject();
      material.addProperty("*", "Material.default");
      materials.add(material);
      render.add("materials", materials);
      JsonArray textureArray = new JsonArray();
      textureArray.add("Texture." + name);
      render.add("textures", textureArray);
      controllerMap.add(controller, render);
    }
    description.add("textures", textureMap);
    description.add("geometry", geometryMap);
    description.add("materials", materialMap);
    description.add("render_controllers", controllerList);
    JsonObject animations = new JsonObject();
    // Every entity references the same animation id, and the same animation bytes are written on
    // each call. That repetition is why compile accepts the duplicate path.
    animations.addProperty("transform", "animation.openitems.display_transform");
    description.add("animations", animations);
    JsonObject scripts = new JsonObject();
    JsonArray animate = new JsonArray();
    animate.add("transform");
    scripts.add("animate", animate);
    description.add("scripts", scripts);
    JsonObject clientEntity = new JsonObject();
    clientEntity.add("description", description);
    JsonObject entity = new JsonObject();
    entity.addProperty("format_version", "1.10.0");
    entity.add("minecraft:client_entity", clientEntity);
    assets.put("entity/openitems/" + key + ".entity.json", bytes(entity));
    JsonObject controllers = new JsonObject();
    controllers.addProperty("format_version", "1.8.0");
    controllers.add("render_controllers", controllerMap);
    assets.put("render_controllers/openitems/" + key + ".json", bytes(controllers));
    assets.put("animations/openitems/display_transform.animation.json", bytes(animation()));
    // The catalog entry records the entity id, the flat flag and a copy of display.fixed, or an
    // empty object when either is missing.
    JsonObject catalog = new JsonObject();
    catalog.addProperty("entity", entityId);
    catalog.addProperty("flat", flat);
    JsonObject display = root.has("display")
        ? root.getAsJsonObject("display") : new JsonObject();
    catalog.add("fixed", display.has("fixed")
        ? display.get("fixed").deepCopy() : new JsonObject());
    return catalog;
  }

  /**
   * Builds the shared animation that drives the bones from transformBones using entity properties.
   * Translation values are multiplied by 16 and the fixed translation is not. X translation is
   * negated, and rotations are negated on Y and Z, matching the mirrored axes in convert.
   */
  private static JsonObject animation() {
    JsonObject bones = new JsonObject();
    JsonObject translation = new JsonObject();
    translation.add("position", expressions("-query.property('openitems:tx') * 16",
        "query.property('openitems:ty') * 16", "query.property('openitems:tz') * 16"));
    bones.add("translation", translation);
    // Each hand gets one bone per axis in z, y, x order, each rotating a single axis; e.g. left_y
    // gets ["0", "-query.property('openitems:ly')", "0"].
    for (String hand : List.of("left", "right")) {
      for (String axis : List.of("z", "y", "x")) {
        JsonObject bone = new JsonObject();
        JsonArray rotation = new JsonArray();
        for (String target : List.of("x", "y", "z")) rotation.add(target.equals(axis)
            ? (target.equals("x") ? "" : "-") + "query.property('openitems:" + hand.charAt(0)
                + target + "')" : "0");
        bone.add("rotation", rotation);
        bones.add(hand + "_" + axis, bone);
      }
    }
    JsonObject scale = new JsonObject();
    scale.add("scale", expressions("query.property('openitems:sx')",
        "query.property('openitems:sy')", "query.property('openitems:sz')"));
    bones.add("scale", scale);
    JsonObject fixedTranslation = new JsonObject();
    fixedTranslation.add("position", expressions("-query.property('openitems:ftx')",
        "query.property('openitems:fty')", "query.property('openitems:ftz')"));
    bones.add("fixed_translation", fixedTranslation);
    // Builds the fixed_x, fixed_y and fixed_z bones, each reading its fr* property on one axis.
    for (String axis : List.of("x", "y", "z")) {
      JsonObject bone = new JsonObject();
      JsonArray rotation = new JsonArray();
      for (String target : List.of("x", "y", "z")) rotation.add(target.equals(axis)
          ? (target.equals("x") ? "" : "-") + "query.property('openitems:fr" + target + "')" : "0");
      bone.add("rotation", rotation);
      bones.add("fixed_" + axis, bone);
    }
    JsonObject fixedScale = new JsonObject();
    fixedScale.add("scale", expressions("query.property('openitems:fsx')",
        "query.property('openitems:fsy')", "query.property('openitems:fsz')"));
    bones.add("fixed_scale", fixedScale);

    JsonObject animation = new JsonObject();
    animation.addProperty("loop", true);
    animation.add("bones", bones);
    JsonObject animations = new JsonObject();
    animations.add("animation.openitems.display_transform", animation);
    JsonObject root = new JsonObject();
    root.addProperty("format_version", "1.8.0");
    root.add("animations", animations);
    return root;
  }

  /**
   * Builds a single chain in which each bone is the parent of the next. The names must match the
   * bone keys in animation(), so the hand rotations, scale, fixed translation, fixed rotations and
   * fixed scale are applied in this order.
   */
  private static JsonArray transformBones() {
    JsonArray result = new JsonArray();
    String parent = "";
    for (String name : List.of("translation", "left_z", "left_y", "left_x", "scale",
        "right_z", "right_y", "right_x", "fixed_translation", "fixed_x", "fixed_y",
        "fixed_z", "fixed_scale")) {
      result.add(bone(name, parent));
      parent = name;
    }
    return result;
  }

  /**
   * An empty parent leaves out the parent field, which makes the first bone of the chain the root.
   */
  private static JsonObject bone(String name, String parent) {
    JsonObject value = new JsonObject();
    value.addProperty("name", name);
    if (!parent.isEmpty()) value.addProperty("parent", parent);
    value.add("pivot", array(0, 0, 0));
    return value;
  }

  /**
   * Builds a Bedrock face UV with a start point and a size; the size may be negative to mirror the
   * face.
   */
  private static JsonObject uv(double u, double v, double width, double height) {
    JsonObject result = new JsonObject();
    result.add("uv", array(u, v));
    result.add("uv_size", array(width, height));
    return result;
  }

  /**
   * Returns [u1,v1,u2,v2] taken from the cube bounds. Side faces flip V as 16 - y, and north and
   * east also flip U, e.g. north with from x 2 and to x 14 gives u 2 to 14.
   */
  private static double[] defaultUv(String face, double[] from, double[] to) {
    return switch (face) {
      case "north" -> new double[] {16 - to[0], 16 - to[1], 16 - from[0], 16 - from[1]};
      case "south" -> new double[] {from[0], 16 - to[1], to[0], 16 - from[1]};
      case "west" -> new double[] {from[2], 16 - to[1], to[2], 16 - from[1]};
      case "east" -> new double[] {16 - to[2], 16 - to[1], 16 - from[2], 16 - from[1]};
      case "up" -> new double[] {from[0], from[2], to[0], to[2]};
      case "down" -> new double[] {from[0], 16 - to[2], to[0], 16 - from[2]};
      default -> throw new IllegalArgumentException("unknown cube face");
    };
  }

  private static double[] vec(JsonObject object, String field, double[] fallback) {
    return numbers(object, field, fallback, 3);
  }

  private static double[] vec4(JsonObject object, String field, double[] fallback) {
    return numbers(object, field, fallback, 4);
  }

  /**
   * A missing field yields a copy of the fallback, so callers may change the array freely. A wrong
   * length or a NaN or infinite entry throws.
   */
  static double[] numbers(JsonObject object, String field, double[] fallback, int length) {
    if (!object.has(field)) return fallback.clone();
    JsonArray values = object.getAsJsonArray(field);
    if (values.size() != length) throw new IllegalArgumentException("invalid " + field);
    double[] result = new double[length];
    for (int i = 0; i < length; i++) {
      result[i] = values.get(i).getAsDouble();
      if (!Double.isFinite(result[i]))
        throw new IllegalArgumentException("non-finite " + field);
    }
    return result;
  }

  private static JsonArray array(double... values) {
    JsonArray result = new JsonArray();
    for (double value : values) result.add(value);
    return result;
  }

  private static JsonArray expressions(String... values) {
    JsonArray result = new JsonArray();
    for (String value : values) result.add(value);
    return result;
  }

  /**
   * Decodes as UTF-8; a top-level value that is not an object throws.
   */
  private static JsonObject parse(byte[] bytes) {
    return JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
  }

  /**
   * Serializes with the pretty-printing Gson as UTF-8 bytes.
   */
  private static byte[] bytes(JsonObject value) {
    return JSON.toJson(value).getBytes(StandardCharsets.UTF_8);
  }

  private BedrockGeometry() {}
}
