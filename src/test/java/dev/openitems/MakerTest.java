/*
 * Runs the maker dialog, the live web Maker, zip import and the model editor against the shared
 * test server with pack hosting on. hostOn points hosting at a free loopback port and keeps the
 * config bytes that setup may change, and hostOff writes them back, deletes the item, history and
 * inbox files the tests create, and reloads. Web tests take the editor URL from chat, post JSON
 * actions with an Origin header, and poll /jobs/<id> until each job stops working.
 */
package dev.openitems;

import static dev.openitems.TestServer.await;
import static dev.openitems.TestServer.data;
import static dev.openitems.TestServer.run;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 11-14 with self-hosting on: /oi make, the live Maker's API, offline project import, the model editor. */
class MakerTest {
    private static final HttpClient HTTP = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    /**
     * EVIL is a foreign origin the server must refuse; JSON is the content type of every accepted
     * post.
     */
    private static final String JSON = "application/json", EVIL = "http://evil.example";
    private static String origin;
    private static byte[] config, backup;

    @BeforeAll static void hostOn() throws Exception {
        TestServer.player("MakerAda");
        // Port 0 on loopback yields a free port; the socket closes at once so the plugin can bind
        // it.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) { origin = "http://127.0.0.1:" + socket.getLocalPort(); }
        config = Files.readAllBytes(data().resolve("config.yml"));
        Path before = data().resolve("config.before-setup.yml");
        // Null records that no backup existed, so hostOff deletes any backup setup creates instead
        // of restoring one.
        backup = Files.exists(before) ? Files.readAllBytes(before) : null;
        run("oi setup host " + origin);
        run("oi reload");
        // Every test starts only after hosting reports this origin.
        await("Pack hosted at " + origin);
    }

    @AfterAll static void hostOff() throws Exception {
        Files.write(data().resolve("config.yml"), config);
        Path before = data().resolve("config.before-setup.yml");
        if (backup == null) Files.deleteIfExists(before); else Files.write(before, backup);
        for (String id : new String[] {"mk_pie", "mk_blade", "mk_gem", "mk_bun"}) {
            Files.deleteIfExists(data().resolve("items/maker/" + id + ".yml"));
            Path history = data().resolve("maker/history/items/" + id);
            // Files.deleteIfExists removes only an empty directory, so the revision files inside
            // go first.
            if (Files.isDirectory(history)) try (var kept = Files.list(history)) { for (Path file : kept.toList()) Files.delete(file); }
            Files.deleteIfExists(history);
            Files.deleteIfExists(data().resolve("inbox/" + id + ".zip"));
        }
        run("oi reload");
        await("OpenItems: Loaded ");
    }

    @Test void makeDialogSavesBuildsAndGives() throws Exception {
        run("as MakerAda oi make");
        await("[MakerAda] dialog: Create with OpenItems");
        // The saved YAML should then carry nutrition 8 from the food template.
        run("dialog MakerAda 1 template=food id=mk_pie name=Pie");
        await("[MakerAda] chat: Created mk_pie.");
        assertTrue(Files.readString(data().resolve("items/maker/mk_pie.yml")).contains("\"nutrition\": 8"));
        run("oi give MakerAda mk_pie");
        await("Gave 1 mk_pie to MakerAda");
    }

    @Test void liveMakerRunsEachActionAsAPolledJob() throws Exception {
        String url = makerUrl();
        var page = get(url); // its one script runs only with the nonce the CSP names
        // Keeps the nonce from the CSP header, e.g. abc from 'nonce-abc', then checks that the
        // page's script tag carries the same nonce.
        String nonce = page.headers().firstValue("Content-Security-Policy").orElseThrow().replaceAll(".*'nonce-([^']+)'.*", "$1");
        assertTrue(page.body().contains("<script nonce=\"" + nonce + "\">") && page.body().contains("const SERVER = location.pathname"));
        JsonObject catalog = done(url, "{'action':'catalog'}");
        assertTrue(catalog.has("entries") && catalog.get("player").getAsString().equals("MakerAda"));
        // Revision new creates the item; every later save must send the revision last loaded.
        done(url, save("tool", "mk_blade", "new", "DIAMOND_SWORD", "Blade"));
        String first = done(url, "{'action':'load','kind':'item','id':'mk_blade'}").get("revision").getAsString();
        assertTrue(done(url, save("item", "mk_blade", first, "DIAMOND_SWORD", "Blade Two")).get("message").getAsString().startsWith("Saved and built"));
        // After undoing to the first revision, the next load must return that revision and the
        // name Blade.
        done(url, "{'action':'undo','kind':'item','id':'mk_blade','revision':'" + first + "'}");
        JsonObject loaded = done(url, "{'action':'load','kind':'item','id':'mk_blade'}");
        assertEquals(first, loaded.get("revision").getAsString());
        assertEquals("Blade", loaded.getAsJsonObject("definition").get("name").getAsString());
        done(url, "{'action':'try','kind':'tool','id':'mk_blade'}");
        await("[MakerAda] chat: Gave 1 mk_blade to MakerAda");
    }

    @Test void foreignRequestsAndBrokenSavesAreRefused() throws Exception {
        String url = makerUrl(), action = url + "/action", catalog = "{\"action\":\"catalog\"}";
        // A foreign or absent Origin gets 403, a wrong content type 415, and an unknown action
        // 400.
        assertEquals(403, post(action, catalog, EVIL, JSON).statusCode());
        assertEquals(403, post(action, catalog, null, JSON).statusCode());
        assertEquals(415, post(action, catalog, origin, "text/plain").statusCode());
        assertEquals(400, post(action, "{\"action\":\"delete\"}", origin, JSON).statusCode());
        done(url, save("item", "mk_gem", "new", "EMERALD", "Gem"));
        Path file = data().resolve("items/maker/mk_gem.yml");
        byte[] saved = Files.readAllBytes(file);
        String revision = done(url, "{'action':'load','kind':'item','id':'mk_gem'}").get("revision").getAsString();
        // A stale revision and an unknown material must both fail, and the byte comparison shows
        // neither touched the file.
        assertTrue(failed(url, save("item", "mk_gem", "000000000000", "EMERALD", "Stale")).contains("load it again"));
        assertTrue(failed(url, save("item", "mk_gem", revision, "NO_SUCH_THING", "Broken")).contains("Invalid material"));
        assertArrayEquals(saved, Files.readAllBytes(file));
        run("oi give MakerAda mk_gem");
        await("Gave 1 mk_gem to MakerAda");
        // A path outside the inbox is refused by name, and a zip without project.json by content.
        run("oi maker import ../mk.zip");
        await("Use a ZIP filename inside OpenItems/inbox");
        zip("mk_gem.zip", "readme.txt", "{}");
        run("oi maker import mk_gem.zip");
        await("Maker: mk_gem.zip has no project.json");
    }

    @Test void finishedJobsAreAllPrunedOnceSixteenAreKept() throws Exception {
        String url = makerUrl();
        List<String> jobs = new ArrayList<>();
        // Runs 17 catalog jobs in turn, each to completion; after the 17th, all 16 earlier ones
        // must answer 404.
        for (int i = 0; i <= 16; i++) {
            jobs.add(JsonParser.parseString(post(url + "/action", q("{'action':'catalog'}"), origin, JSON).body()).getAsJsonObject().get("job").getAsString());
            while (get(url + "/jobs/" + jobs.getLast()).body().contains("working")) Thread.sleep(20);
        }
        for (String job : jobs.subList(0, 16)) assertEquals(404, get(url + "/jobs/" + job).statusCode());
    }

    @Test void offlineProjectZipIsImportedAndBuilt() throws Exception {
        // The generated offline page carries SERVER = null, unlike the live page.
        assertTrue(Files.readString(data().resolve("generated/OpenItems-Maker.html")).contains("const SERVER = null;"));
        zip("mk_bun.zip", "project.json", q("{'drafts':[" + draft("food", "mk_bun", "new", "BREAD", "Bun") + "]}"));
        run("oi maker import mk_bun.zip");
        await("Maker: Saved and built.");
        run("oi give MakerAda mk_bun");
        await("Gave 1 mk_bun to MakerAda");
    }

    @Test void modelEditorSavesWithBackupAndReloads() throws Exception {
        Path model = data().resolve("models/cart.bbmodel"), bak = data().resolve("models/cart.bbmodel.bak");
        byte[] original = Files.readAllBytes(model);
        try {
            run("as MakerAda oi edit cart");
            String url = await("Open model editor: ").replaceAll(".*Open model editor: ", ""), data = url + "/data";
            assertTrue(get(url).body().contains(URI.create(data).getPath()));
            JsonObject cart = JsonParser.parseString(get(data).body()).getAsJsonObject();
            // An empty element list gets 400 and a foreign origin 403; the model file must stay
            // byte-identical after both.
            assertEquals(400, post(data, "{\"elements\":[]}", origin, JSON).statusCode());
            assertEquals(403, post(data, cart.toString(), EVIL, JSON).statusCode());
            assertArrayEquals(original, Files.readAllBytes(model));
            cart.getAsJsonArray("elements").get(0).getAsJsonObject().addProperty("name", "mk_chassis");
            var saved = post(data, cart.toString(), origin, JSON);
            assertEquals(200, saved.statusCode(), saved.body());
            await("OpenItems: Loaded ");
            // A good save keeps the previous file as cart.bbmodel.bak and writes the renamed
            // element.
            assertArrayEquals(original, Files.readAllBytes(bak));
            assertTrue(Files.readString(model).contains("mk_chassis"));
            // A second save to the same URL gets 404.
            assertEquals(404, post(data, cart.toString(), origin, JSON).statusCode());
        } finally {
            // Restores the model and removes the backup even after a failed assertion.
            Files.write(model, original);
            Files.deleteIfExists(bak);
        }
    }

    private static String makerUrl() {
        run("as MakerAda oi maker");
        return await("Open Maker: ").replaceAll(".*Open Maker: ", "");
    }

    /**
     * Lets JSON be written with single quotes; an apostrophe inside a value would also become a
     * double quote.
     */
    private static String q(String json) { return json.replace('\'', '"'); }

    private static String draft(String kind, String id, String revision, String material, String name) {
        // DIAMOND_SWORD gives the texture minecraft:item/diamond_sword; Locale.ROOT keeps the
        // lowercasing independent of the machine's locale.
        return "{'kind':'" + kind + "','id':'" + id + "','revision':'" + revision + "','definition':{'material':'" + material
            + "','name':'" + name + "','texture':'minecraft:item/" + material.toLowerCase(java.util.Locale.ROOT) + "'}}";
    }

    private static String save(String kind, String id, String revision, String material, String name) {
        return "{'action':'save','drafts':[" + draft(kind, id, revision, material, name) + "]}";
    }

    /** Posts an action as the page does and polls its job until it ends in the given state. */
    private static JsonObject job(String url, String body, String end) throws Exception {
        // The post must get 202 with a job id; the job is then polled every 50 ms for up to 20
        // seconds.
        var accepted = post(url + "/action", q(body), origin, JSON);
        assertEquals(202, accepted.statusCode(), accepted.body());
        String job = JsonParser.parseString(accepted.body()).getAsJsonObject().get("job").getAsString();
        for (long stop = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < stop; Thread.sleep(50)) {
            JsonObject state = JsonParser.parseString(get(url + "/jobs/" + job).body()).getAsJsonObject();
            // Any state other than working ends the poll and must equal end; the failure message
            // shows the full state.
            if (state.get("state").getAsString().equals("working")) continue;
            assertEquals(end, state.get("state").getAsString(), state.toString());
            return state;
        }
        // fail always throws, so this return only satisfies the return type.
        return fail("Maker job still working: " + body);
    }

    private static JsonObject done(String url, String body) throws Exception { return job(url, body, "done").getAsJsonObject("data"); }

    private static String failed(String url, String body) throws Exception { return job(url, body, "failed").get("message").getAsString(); }

    private static HttpResponse<String> get(String url) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
    }

    private static HttpResponse<String> post(String url, String body, String from, String type) throws Exception {
        var request = HttpRequest.newBuilder(URI.create(url)).header("Content-Type", type).POST(HttpRequest.BodyPublishers.ofString(body));
        // Origin is sent only when given, so a test can post with none.
        if (from != null) request.header("Origin", from);
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static void zip(String name, String entry, String text) throws Exception {
        Files.createDirectories(data().resolve("inbox"));
        // Files.newOutputStream replaces any existing zip of that name.
        try (var out = new ZipOutputStream(Files.newOutputStream(data().resolve("inbox/" + name)))) { out.putNextEntry(new ZipEntry(entry)); out.write(text.getBytes()); }
    }
}
