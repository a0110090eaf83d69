package dev.openitems;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class BedrockGeometryTest {
    static byte[] png(int width, int height) {
        return ByteBuffer.allocate(24).put((byte) 0x89).put("PNG".getBytes()).putInt(16, width).putInt(20, height).array();
    }

    private static void put(Map<String, byte[]> pack, String path, String json) {
        pack.put(path, json.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
    }

    private static void item(Map<String, byte[]> pack, String id, String model) {
        put(pack, "assets/openitems/items/" + id + ".json", "{'model':{'type':'minecraft:model','model':'" + model + "'}}");
    }

    @Test void cubesAreMirroredRecentredAndScaledToTheTexture() {
        Map<String, byte[]> pack = new HashMap<>();
        pack.put("assets/openitems/textures/block/tall.png", png(32, 64));
        item(pack, "post", "openitems:block/post");
        put(pack, "assets/openitems/models/block/post.json", "{'textures':{'side':'openitems:block/tall'},'elements':[{'from':[0,0,0],'to':[4,16,16],"
                + "'rotation':{'origin':[2,8,8],'axis':'y','angle':22.5},'faces':{'east':{'texture':'#side','uv':[0,0,4,8]}}}]}");
        // A vanilla-style parent without a namespace means minecraft:, as in Java packs.
        item(pack, "flat", "openitems:item/flat");
        put(pack, "assets/openitems/models/item/flat.json", "{'parent':'item/generated','textures':{'layer0':'openitems:block/tall'}}");
        var result = BedrockGeometry.compile(pack);
        assertEquals(List.of(), result.warnings());
        assertTrue(result.catalog().getAsJsonObject("models").getAsJsonObject("openitems:flat").get("flat").getAsBoolean());

        var bones = JsonParser.parseString(new String(result.assets().get("models/entity/openitems/" + BedrockGeometry.entityId("openitems:post")
                .substring(10) + "_part0.geo.json"))).getAsJsonObject().getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject().getAsJsonArray("bones");
        JsonObject cube = bones.get(bones.size() - 1).getAsJsonObject().getAsJsonArray("cubes").get(0).getAsJsonObject();
        assertEquals("[4.0,-8.0,-8.0] [4.0,16.0,16.0] [0.0,-22.5,0.0] [6.0,0.0,0.0]", cube.get("origin") + " " + cube.get("size")
                + " " + cube.get("rotation") + " " + cube.get("pivot"));
        // Java east becomes Bedrock west; u is mirrored and both axes rescaled from 16 to 32x64.
        assertEquals("{\"uv\":[8.0,0.0],\"uv_size\":[-8.0,32.0]}", cube.getAsJsonObject("uv").get("west").toString());
    }

    @Test void unsupportedModelsAreSkippedWithoutPartialAssets() {
        Map<String, byte[]> pack = new HashMap<>();
        pack.put("assets/openitems/textures/item/ok.png", png(16, 16));
        item(pack, "ok", "openitems:item/ok");
        put(pack, "assets/openitems/models/item/ok.json", "{'parent':'minecraft:item/generated','textures':{'layer0':'openitems:item/ok'}}");
        item(pack, "loop", "openitems:item/a");
        put(pack, "assets/openitems/models/item/a.json", "{'parent':'openitems:item/b'}");
        put(pack, "assets/openitems/models/item/b.json", "{'parent':'openitems:item/a'}");
        // Its first texture (in sorted order) exists, so its part is staged before the missing one fails.
        item(pack, "half", "openitems:item/half");
        put(pack, "assets/openitems/models/item/half.json", "{'textures':{'a':'openitems:item/ok','b':'openitems:item/void'},'elements':[{'faces':{'up':{'texture':'#a'},'down':{'texture':'#b'}}}]}");
        var result = BedrockGeometry.compile(pack);
        assertEquals(Set.of("openitems:ok"), result.catalog().getAsJsonObject("models").keySet());
        String warnings = String.join("\n", result.warnings());
        for (String reason : new String[] {"openitems:loop: world visual skipped: cyclic/deep model parent",
            "openitems:half: world visual skipped: missing PNG openitems:item/void"})
            assertTrue(warnings.contains(reason), warnings);
        assertTrue(result.assets().keySet().stream().noneMatch(name -> name.contains(BedrockGeometry.key("openitems:half"))), result.assets().keySet().toString());
    }
}
