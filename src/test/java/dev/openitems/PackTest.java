/*
 * Integration tests on the test server for resource pack offers, pack status, pack commands and
 * the plugin's built-in HTTP pack host. withConfig writes chosen values into config.yml, runs a
 * body, then restores the original file and reloads even if the body fails. Results are read from
 * captured server output (await, lines) and from the generated pack files in the plugin's data
 * folder. The host test makes real HTTP requests to a loopback port.
 */
package dev.openitems;

import static dev.openitems.TestServer.await;
import static dev.openitems.TestServer.data;
import static dev.openitems.TestServer.lines;
import static dev.openitems.TestServer.player;
import static dev.openitems.TestServer.run;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class PackTest {
    private static Path config() { return data().resolve("config.yml"); }
    /**
     * The sha1 file ends in a newline, so it is trimmed before being compared or put into URLs.
     */
    private static String sha1() throws IOException { return Files.readString(data().resolve("generated/resource-pack.sha1")).trim(); }
    /**
     * True when no captured output line contains the fragment; used after a wait to show an offer
     * was never sent.
     */
    private static boolean none(String fragment) { return lines().stream().noneMatch(line -> line.contains(fragment)); }

    /** Sets those config values, runs the body, then puts config.yml back and reloads. */
    private static void withConfig(Map<String, Object> values, Body body) throws Exception {
        // Keeps the raw bytes so the file can be written back exactly as it was, not saved again
        // through YAML.
        byte[] original = Files.readAllBytes(config());
        try {
            YamlConfiguration yaml = new YamlConfiguration(); yaml.load(config().toFile());
            // Keys are dotted paths such as pack.host.port, which set values inside nested
            // sections.
            values.forEach(yaml::set); yaml.save(config().toFile());
            body.run();
        } finally { Files.write(config(), original); run("oi reload"); await("OpenItems: Loaded "); }
    }
    /**
     * Lets test bodies throw checked exceptions, such as the IOException from sha1.
     */
    private interface Body { void run() throws Exception; }

    /**
     * Sends the given method with no body, adds If-None-Match only when etag is not null, and uses
     * a new client on each call.
     */
    private static HttpResponse<byte[]> send(String method, String url, String etag) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).method(method, HttpRequest.BodyPublishers.noBody());
        if (etag != null) request.header("If-None-Match", etag);
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    /**
     * A Java player who joins gets the offer with url, sha1, required and prompt, and a Bedrock
     * player gets no offer and a Geyser-managed status. A status reported by the client is stored,
     * the offer can be sent again by command, and a build ends in a fresh load.
     */
    @Test void joinOfferCarriesUrlSha1PromptAndRequiredButNotToBedrock() throws Exception {
        withConfig(Map.of("pack.url", "https://example.com/h9.zip", "pack.required", true), () -> {
            run("oi reload"); await("OpenItems: Loaded ");
            String offer = "url=https://example.com/h9.zip sha1=" + sha1() + " required=true prompt=Custom textures";
            player("H9Java"); await("[H9Java] pack: " + offer);
            run("join H9Rock bedrock"); run("op H9Rock"); run("wait 30"); assertTrue(none("[H9Rock] pack:"));
            run("as H9Rock oi status"); await("[H9Rock] chat: Your pack status: BEDROCK_GEYSER_MANAGED");
            run("pack H9Java SUCCESSFULLY_LOADED"); run("as H9Java oi status"); await("[H9Java] chat: Your pack status: SUCCESSFULLY_LOADED");
            run("oi pack send H9Java"); await("[H9Java] pack: " + offer); await("Sent pack offer to H9Java");
            run("oi pack send H9Rock"); await("Bedrock packs are supplied by Geyser"); assertTrue(none("[H9Rock] pack:"));
            run("oi pack build"); await("OpenItems: building pack"); await("OpenItems: Loaded ");
        });
    }

    /**
     * With the default config the join sends no offer, and sending to yourself asks for pack.url
     * or pack.host. Without their permissions, sending to another player and building are both
     * refused.
     */
    @Test void sendNeedsAUrlAndPermissionForOthers() {
        run("join H9Guest"); run("join H9Other"); run("wait 30"); assertTrue(none("[H9Guest] pack:"));
        run("as H9Guest oi pack send"); await("[H9Guest] chat: OpenItems: Configure pack.url or enable pack.host, then reload");
        run("as H9Guest oi pack send H9Other"); await("[H9Guest] chat: OpenItems: You need openitems.pack.send-others");
        run("as H9Guest oi pack build"); await("[H9Guest] chat: You need openitems.pack.build.");
    }

    @Test void hostServesPacksWithEtagAnd304And404And405() throws Exception {
        int port;
        // Finds a free loopback port by binding port 0 and closing the socket at once, so the host
        // can bind that port.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) { port = socket.getLocalPort(); }
        String base = "http://127.0.0.1:" + port + "/packs/";
        withConfig(Map.of("pack.host.enabled", true, "pack.host.public-url", "http://127.0.0.1:" + port, "pack.host.bind", "127.0.0.1", "pack.host.port", port), () -> {
            run("oi reload"); await("OpenItems: Loaded ");
            // The expected ETag is the hash in double quotes, and the pack URL is the hash plus
            // .zip under /packs/.
            String sha1 = sha1(), url = base + sha1 + ".zip", etag = "\"" + sha1 + "\"";
            await("Pack hosted at " + url);
            byte[] zip = Files.readAllBytes(data().resolve("generated/versions/" + sha1 + ".zip"));
            HttpResponse<byte[]> get = send("GET", url, null);
            assertEquals(200, get.statusCode()); assertArrayEquals(zip, get.body()); assertEquals(etag, get.headers().firstValue("ETag").orElse(""));
            HttpResponse<byte[]> head = send("HEAD", url, null);
            // HEAD returns an empty body but a Content-Length equal to the whole zip's length.
            assertEquals(200, head.statusCode()); assertEquals(0, head.body().length); assertEquals(zip.length, head.headers().firstValueAsLong("Content-Length").orElse(-1));
            assertEquals(304, send("GET", url, etag).statusCode());
            // A hash that names no built pack is 404, and so is the real hash in upper case, so
            // only the exact lowercase name is served.
            assertEquals(404, send("GET", base + "0".repeat(40) + ".zip", null).statusCode());
            assertEquals(404, send("GET", base + sha1.toUpperCase() + ".zip", null).statusCode());
            HttpResponse<byte[]> post = send("POST", url, null);
            assertEquals(405, post.statusCode()); assertEquals("GET, HEAD", post.headers().firstValue("Allow").orElse(""));
        });
        // After withConfig has restored the config and reloaded, the connection itself fails, so
        // the host has stopped listening.
        assertThrows(IOException.class, () -> send("GET", base + sha1() + ".zip", null));
    }

    @Test void badHostSettingsAreRefusedAndTheLiveContentKept() throws Exception {
        // An empty public URL is refused on reload, and pack info still shows the earlier hash. A
        // port of 70000 is refused as outside 1..65535.
        withConfig(Map.of("pack.host.enabled", true, "pack.host.public-url", ""), () -> { run("oi reload"); await("OpenItems: Expected HTTP(S) pack URL"); run("oi pack info"); await("SHA-1: " + sha1()); });
        withConfig(Map.of("pack.host.enabled", true, "pack.host.public-url", "http://127.0.0.1:1", "pack.host.port", 70000), () -> { run("oi reload"); await("OpenItems: pack.host.port must be 1..65535"); });
    }
}
