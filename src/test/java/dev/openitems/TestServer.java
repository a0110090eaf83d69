package dev.openitems;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.entity.Player;

import standin.Client;
import standin.StandInServer;

/**
 * The stand-in server with the plugin from target/classes, started once for all tests in a temp
 * folder with the starter content installed. Lines are read from what clients and the console saw
 * since the last {@link #run}.
 */
final class TestServer {
    private static StandInServer server;
    private static Path folder;
    private static int mark;

    private TestServer() {}

    /**
     * Starts once, lazily; synchronized so two callers cannot start two servers.
     */
    static synchronized StandInServer get() {
        if (server == null) {
            try { folder = Files.createTempDirectory("openitems-test"); } catch (IOException error) { throw new IllegalStateException(error); }
            start();
            // Starter content arrives only after setup and reload, so the second Loaded line is
            // awaited.
            run("oi setup starter");
            run("oi reload");
            await("OpenItems: Loaded ");
        }
        return server;
    }

    private static void start() {
        // Set before start so the awaited Loaded line counts as new.
        mark = Client.log.size();
        server = StandInServer.start(folder, true, Path.of("target/classes"));
        await("OpenItems: Loaded ");
    }

    /** Stops and starts the server on the same folder, as a server owner restarts it. */
    static synchronized void restart() {
        get().stop();
        start();
    }

    static Path data() { get(); return folder.resolve("plugins/OpenItems"); }

    static Player player(String name) {
        // An existing player is returned as is, keeping the op state and permissions earlier tests
        // set.
        if (get().player(name) == null) { run("join " + name); run("op " + name); }
        return server.player(name);
    }

    /** Runs one console line or verb; what it prints is read by await and lines. */
    static void run(String line) {
        StandInServer host = get();
        // Moved before the line runs, so await sees only what this line printed.
        mark = Client.log.size();
        host.run(line);
    }

    /** Waits up to 20 seconds for a line since the last run containing the fragment, and returns it. */
    static String await(String fragment) {
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            List<String> lines = lines();
            for (String line : lines) if (line.contains(fragment)) return line;
            // A host error ends the wait at once instead of after 20 seconds.
            if (lines.stream().anyMatch(line -> line.startsWith("[host] error:"))) break;
            try { Thread.sleep(10); } catch (InterruptedException error) { Thread.currentThread().interrupt(); break; }
        }
        return fail("No line with '" + fragment + "' in:\n" + String.join("\n", lines()));
    }

    static List<String> lines() {
        // Copied first, since the log grows as the host prints; a mark past the end gives an empty
        // list.
        List<String> log = List.copyOf(Client.log);
        return log.subList(Math.min(mark, log.size()), log.size());
    }
}
