// Stand-in host: what a client would see.
package standin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in host: what a client would see. Each line is printed on standard output as
 * "[player] kind: text" and kept in {@link #log} so that tests can read it.
 */
public final class Client {
    public static final List<String> log = new CopyOnWriteArrayList<>();

    private Client() {}

    /** Prints what the named player's client is shown, e.g. show("Alex", "chat", "Hello"). */
    public static void show(String player, String kind, String text) {
        print("[" + player + "] " + kind + ": " + text);
    }

    /** Prints a console or host line as it is. */
    public static void print(String line) {
        log.add(line);
        System.out.println(line);
    }
}
