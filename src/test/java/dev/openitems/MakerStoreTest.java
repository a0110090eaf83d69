package dev.openitems;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MakerStoreTest {
    @TempDir Path folder;

    /**
     * The name is spliced into the JSON without escaping, so it must contain no quote or
     * backslash.
     */
    private static JsonArray draft(String kind, String id, String revision, String name) {
        JsonObject draft = new JsonObject();
        draft.addProperty("kind", kind); draft.addProperty("id", id); draft.addProperty("revision", revision);
        draft.add("definition", JsonParser.parseString("{\"material\":\"BREAD\",\"name\":\"" + name + "\"}"));
        JsonArray drafts = new JsonArray(); drafts.add(draft); return drafts;
    }

    @Test void staleRevisionIsRefusedAndRollbackRestoresFiles() throws Exception {
        MakerStore store = new MakerStore(folder);
        // Saving only plans the change. The file must not exist until commit.
        MakerStore.Plan created = store.save(draft("food", "bread", "new", "Bread"));
        Path file = folder.resolve("items/maker/bread.yml");
        assertFalse(Files.exists(file));
        created.commit();
        byte[] first = Files.readAllBytes(file);
        // A draft saved as kind "food" is stored and loaded under kind "item".
        String revision = store.load("item", "bread").get("revision").getAsString();
        // A second "new" save for an id that already exists is refused.
        assertThrows(IllegalArgumentException.class, () -> store.save(draft("food", "bread", "new", "Other")));
        MakerStore.Plan edit = store.save(draft("item", "bread", revision, "Better Bread"));
        edit.commit();
        assertEquals("Better Bread", store.load("item", "bread").getAsJsonObject("definition").get("name").getAsString());
        // After the edit, the revision read earlier is stale and must be refused.
        assertThrows(IllegalArgumentException.class, () -> store.save(draft("item", "bread", revision, "Stale")));
        // Rollbacks are undone newest first. Rolling back the edit restores the first bytes
        // exactly, and rolling back the creation removes the file.
        edit.rollback();
        assertArrayEquals(first, Files.readAllBytes(file));
        created.rollback();
        assertFalse(Files.exists(file));
    }

    @Test void undoRestoresTheNamedRevision() throws Exception {
        MakerStore store = new MakerStore(folder);
        store.save(draft("screen", "menu/main", "new", "One")).commit();
        String one = store.load("screen", "menu/main").get("revision").getAsString();
        store.save(draft("screen", "menu/main", one, "Two")).commit();
        // History entry 0 holds the revision that was just replaced.
        assertEquals(one, store.load("screen", "menu/main").getAsJsonArray("history").get(0).getAsJsonObject().get("revision").getAsString());
        store.undo("screen", "menu/main", one).commit();
        JsonObject entry = store.load("screen", "menu/main");
        assertEquals(one, entry.get("revision").getAsString());
        assertEquals("One", entry.getAsJsonObject("definition").get("name").getAsString());
        assertEquals(1, store.list().size());
        // Undoing to "new" deletes the entry's file.
        store.undo("screen", "menu/main", "new").commit();
        assertFalse(Files.exists(folder.resolve("content/maker/screens/menu/main.yml")));
    }

    @Test void badIdKindOrRevisionIsRefused() {
        MakerStore store = new MakerStore(folder);
        assertEquals("entities", MakerStore.category("entity"));
        assertThrows(IllegalArgumentException.class, () -> MakerStore.category("spaceship"));
        assertThrows(IllegalArgumentException.class, () -> store.save(draft("item", "Bad Id", "new", "x")));
        // Ids must be lowercase with no spaces and no path escape, and the undo revision must not
        // escape either.
        assertThrows(IllegalArgumentException.class, () -> store.save(draft("item", "../escape", "new", "x")));
        assertThrows(IllegalArgumentException.class, () -> store.undo("item", "bread", "../../x"));
    }

    @Test void aFileChangedAfterPlanningRefusesTheWholePlan() throws Exception {
        MakerStore store = new MakerStore(folder);
        // Gson's lenient parsing accepts the unquoted keys and single-quoted strings here.
        JsonArray drafts = JsonParser.parseString("[{kind: hud, id: a, revision: new, definition: {text: A}},"
            + " {kind: sound, id: b, revision: new, definition: {event: 'minecraft:x'}}]").getAsJsonArray();
        MakerStore.Plan plan = store.save(drafts);
        Path sound = folder.resolve("content/maker/sounds/b.yml");
        Files.createDirectories(sound.getParent());
        // A file that appears after planning makes commit refuse. None of the plan is written, and
        // the foreign file is left untouched.
        Files.writeString(sound, "sounds: {}\n");
        assertThrows(IllegalArgumentException.class, plan::commit);
        assertFalse(Files.exists(folder.resolve("content/maker/huds/a.yml")), "nothing of the plan is written");
        assertEquals("sounds: {}\n", Files.readString(sound));
        // The same entry appearing twice in one save is refused.
        drafts.add(drafts.get(0));
        assertThrows(IllegalArgumentException.class, () -> store.save(drafts), "one entry twice in one save");
    }
}
