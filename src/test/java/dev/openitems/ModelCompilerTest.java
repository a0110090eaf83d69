/*
 * Writes small Blockbench-style models into a temporary folder, compiles them with
 * ModelCompiler.compile, and checks the bones, asset JSON and textures it produces. It also checks
 * the errors for refused geometry, animations and texture paths, and runs keyframe sampling on its
 * own. compile writes one model with cube a inside group g plus one loose cube, and each test
 * supplies cube a's geometry and the animation list.
 */
package dev.openitems;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModelCompilerTest {
    @TempDir Path root;

    /** models/m/bot.bbmodel: cube "a" in group "g" (origin 0 8 0), a loose cube, the texture file t.png beside it. */
    private ModelCompiler.Compiled compile(String cubeA, String animations) throws Exception {
        Files.createDirectories(root.resolve("models/m"));
        Files.write(root.resolve("models/m/t.png"), new byte[] {-119, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 13, 'I', 'H', 'D', 'R', 0, 0, 0, 1, 0, 0, 0, 1});
        Files.writeString(root.resolve("models/m/bot.bbmodel"), ("{'resolution':{'width':32,'height':16},'textures':[{'name':'t.png'}],"
            + "'elements':[{'uuid':'a',%s,'faces':{'up':{'texture':0,'uv':[8,4,16,8]}}},{'uuid':'b','from':[0,0,0],'to':[1,1,1]}],"
            + "'outliner':[{'uuid':'g','origin':[0,8,0],'children':['a']}],'animations':[%s]}").formatted(cubeA, animations).replace('\'', '"'));
        return ModelCompiler.compile(root);
    }

    private String fails(String cubeA, String animations) {
        return assertThrows(IllegalArgumentException.class, () -> compile(cubeA, animations)).getMessage();
    }

    @Test void cubesBecomeScaledBoneModelsWithMappedUvsAndRotations() throws Exception {
        ModelCompiler.Compiled compiled = compile("'from':[-40,8,0],'to':[0,12,2],'rotation':[0,22.5,0],'origin':[0,8,0]", "");
        List<ModelCompiler.Bone> bones = compiled.models().get("m/bot").bones();
        // Bones come out as root, then group g under root, then the loose cube with no parent.
        assertEquals(List.of("root", "g", "ungrouped"), bones.stream().map(b -> b.id()).toList());
        assertEquals(List.of("", "root", ""), bones.stream().map(b -> b.parent()).toList());
        // Cube a spans 40 units on x, so meshScale is 40/24.
        assertEquals(40 / 24.0, bones.get(1).meshScale(), 1e-9);
        assertEquals("openitems:model/m/bot/bone_2", bones.get(2).itemModel());
        String json = new String(compiled.assets().get("assets/openitems/models/model/m/bot/bone_1.json"));
        // Each bound is (coordinate minus the group origin 0 8 0) divided by 40/24, plus 8: x -40
        // gives -16, y 12 gives 10.4, z 2 gives 9.2.
        assertTrue(json.contains("\"from\":[-16.0,8.0,8.0],\"to\":[8.0,10.4,9.2]"), json);
        // UV 8 4 16 8 on a 32 by 16 texture becomes 4 4 8 8: u is halved and v is kept.
        assertTrue(json.contains("\"uv\":[4.0,4.0,8.0,8.0]"), json);
        // The rotation origin 0 8 0 maps to 8 8 8 the same way as the bounds.
        assertTrue(json.contains("\"rotation\":{\"axis\":\"y\",\"angle\":22.5,\"origin\":[8.0,8.0,8.0]}"), json);
        assertTrue(compiled.assets().containsKey("assets/openitems/textures/model/m/bot/texture_0.png"));
    }

    @Test void unsupportedGeometryAndAnimationsAreRefused() throws Exception {
        String cube = "'from':[0,8,0],'to':[1,9,1]";
        assertTrue(fails("'from':[0,0,0],'to':[1,1,1],'rotation':[0,30,0]", "").contains("Move unsupported cube rotation"));
        assertTrue(fails("'from':[0,0,0],'to':[1,1,1],'rotation':[45,45,0]", "").contains("Multi-axis"));
        // One animation of length 1 whose single keyframe takes the animation name, bone, channel,
        // time and x value.
        String key = "{'name':'%s','length':1,'animators':{'%s':{'keyframes':[{'channel':'%s','time':%s,'data_points':[{'x':%s,'y':1,'z':1}]}]}}}";
        // Time 1.5 falls beyond the length of 1.
        assertTrue(fails(cube, key.formatted("a", "g", "rotation", "1.5", "0")).contains("Keyframe time outside"));
        assertTrue(fails(cube, key.formatted("a", "g", "wobble", "0", "0")).contains("Unsupported animation channel"));
        assertTrue(fails(cube, key.formatted("a", "g", "scale", "0", "1") + "," + key.formatted("a", "g", "scale", "0", "1")).contains("Duplicate animation a"));
        // Scale 8 on root times 9 on g gives 72 and is refused; 8 times 8 gives exactly 64 and
        // compiles on the next line.
        assertTrue(fails(cube, key.formatted("a", "root", "scale", "0", "8") + "," + key.formatted("b", "g", "scale", "0", "9")).contains("exceeds 64 at g"));
        compile(cube, key.formatted("a", "root", "scale", "0", "8") + "," + key.formatted("b", "g", "scale", "0", "8"));
        Files.write(root.resolve("models/t.png"), new byte[24]);
        Files.writeString(root.resolve("models/m/bot.bbmodel"), "{\"textures\":[{\"name\":\"../t.png\"}],\"elements\":[{\"from\":[0,0,0],\"to\":[1,1,1]}]}");
        // A texture reached through ../ is refused.
        assertTrue(assertThrows(IllegalArgumentException.class, () -> ModelCompiler.compile(root)).getMessage().contains("beside its .bbmodel"));
    }

    @Test void samplingHoldsStepsAndSmoothsBetweenKeys() {
        ModelCompiler.Vec zero = ModelCompiler.Vec.ZERO, ten = new ModelCompiler.Vec(10, 0, 0), twenty = new ModelCompiler.Vec(20, 0, 0);
        var keys = List.of(new ModelCompiler.Keyframe(0, zero, false, true), new ModelCompiler.Keyframe(1, ten, true), new ModelCompiler.Keyframe(2, twenty, false));
        // Before the first key, sampling returns that key's value, not the ONE passed in.
        assertEquals(zero, ModelCompiler.sample(keys, -1, ModelCompiler.Vec.ONE));
        // Through points 0, 0, 10, 20 at t=.5: 0.5 × (5 + 20×0.25 − 10×0.125) = 4.375.
        assertEquals(4.375, ModelCompiler.sample(keys, .5, zero).x(), 1e-9, "Catmull-Rom through 0, 0, 10, 20");
        // At 1.9 the value stays exactly ten instead of moving toward twenty.
        assertEquals(ten, ModelCompiler.sample(keys, 1.9, zero));
        assertEquals(twenty, ModelCompiler.sample(keys, 5, zero));
    }
}
