package dev.openitems;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MakerStorePlanTest {
    @TempDir Path folder;

    @Test void aFileChangedAfterPlanningRefusesTheWholePlan() throws Exception {
        MakerStore store = new MakerStore(folder);
        JsonArray drafts = JsonParser.parseString("[{kind: hud, id: a, revision: new, definition: {text: A}},"
            + " {kind: sound, id: b, revision: new, definition: {event: 'minecraft:x'}}]").getAsJsonArray();
        MakerStore.Plan plan = store.save(drafts);
        Path sound = folder.resolve("content/maker/sounds/b.yml");
        Files.createDirectories(sound.getParent());
        Files.writeString(sound, "sounds: {}\n");
        assertThrows(IllegalArgumentException.class, plan::commit);
        assertFalse(Files.exists(folder.resolve("content/maker/huds/a.yml")), "nothing of the plan is written");
        assertEquals("sounds: {}\n", Files.readString(sound));
        drafts.add(drafts.get(0));
        assertThrows(IllegalArgumentException.class, () -> store.save(drafts), "one entry twice in one save");
    }
}
