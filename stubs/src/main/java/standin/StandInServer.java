// Stand-in host: the server process: loads plugins, runs the main thread (20 ticks a second) and the console verbs.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import io.papermc.paper.event.player.AsyncChatEvent;
import io.papermc.paper.chat.ChatRenderer;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public final class StandInServer {
    /** Where built-in stand-in plugins put their plugin.yml on the host class path: standin-plugins/<Name>.yml (main class on the host class path). */
    public static final String STAND_IN_PLUGINS = "standin-plugins";
    /** Verbs added by stand-in plugins (e.g. papi, region): name to handler of the words after the verb; run on the main thread. */
    public static final Map<String, Consumer<String[]>> VERBS = new ConcurrentHashMap<>();

    private final Server server = new Server();
    private final Path folder;
    private final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
    private final List<JavaPlugin> enabledOrder = new ArrayList<>();
    private final List<PluginLoader> pluginLoaders = new CopyOnWriteArrayList<>();
    private final Thread mainThread;
    private final Object tickLock = new Object();
    /** Player data kept between sessions, as the host's playerdata files keep it. */
    private final Map<UUID, PersistentDataContainer> playerData = new ConcurrentHashMap<>();
    private volatile boolean running = true;
    private long ticks;

    private StandInServer(Path folder) {
        this.folder = folder;
        mainThread = new Thread(this::loop, "Server thread");
        server.setMainThread(mainThread);
        Bukkit.setServer(server);
    }

    public static void main(String[] args) throws IOException {
        Path folder = Path.of("run");
        boolean standIns = true;
        List<Path> plugins = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--folder" -> folder = Path.of(args[++i]);
                case "--no-standins" -> standIns = false;
                default -> plugins.add(Path.of(args[i]));
            }
        }
        StandInServer host = start(folder, standIns, plugins.toArray(new Path[0]));
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; host.running && (line = input.readLine()) != null; ) host.run(line);
        host.stop();
        System.exit(0);
    }

    /** Starts a server on that folder with those plugin jars or classes folders; returns once all plugins are enabled. */
    public static StandInServer start(Path folder, boolean standIns, Path... plugins) {
        StandInServer host = new StandInServer(folder);
        host.mainThread.start();
        host.onMain(() -> host.loadPlugins(standIns, List.of(plugins)));
        return host;
    }

    public Server server() { return server; }

    public Player player(String name) { return server.getPlayerExact(name); }

    /** Runs one console line (a verb or a console command) on the main thread and returns when it is done. */
    public void run(String line) {
        String text = line.replace("\r", "").stripLeading();
        if (text.isBlank() || text.startsWith("#")) return;
        String[] words = text.strip().split("\\s+");
        switch (words[0]) {
            case "wait" -> waitTicks(Integer.parseInt(words[1]));
            case "stop" -> stop();
            default -> onMain(() -> execute(text, words));
        }
    }

    /** Lets that many ticks pass. */
    public void waitTicks(int n) {
        synchronized (tickLock) {
            long target = ticks + n;
            while (ticks < target && running) {
                try {
                    tickLock.wait(100);
                } catch (InterruptedException error) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /** Disables the plugins (last enabled first) and ends the main thread. */
    public void stop() {
        if (!running) return;
        onMain(() -> {
            List<JavaPlugin> reverse = new ArrayList<>(enabledOrder);
            Collections.reverse(reverse);
            for (JavaPlugin plugin : reverse) server.getPluginManager().disablePlugin(plugin);
            running = false;
        });
        try {
            mainThread.join(10_000);
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
        }
    }

    // The main thread: console lines run as they come, between ticks; a tick every 50 ms.
    private void loop() {
        long next = System.nanoTime();
        while (running) {
            next += 50_000_000L;
            long now;
            while (running && (now = System.nanoTime()) < next) {
                try {
                    Runnable work = queue.poll(next - now, TimeUnit.NANOSECONDS);
                    if (work != null) work.run();
                } catch (InterruptedException error) {
                    return;
                }
            }
            if (!running) break;
            server.getScheduler().tick();
            synchronized (tickLock) {
                ticks++;
                tickLock.notifyAll();
            }
            if (System.nanoTime() - next > 1_000_000_000L) next = System.nanoTime();
        }
        for (Runnable work; (work = queue.poll()) != null; ) work.run();
        synchronized (tickLock) {
            tickLock.notifyAll();
        }
    }

    private void onMain(Runnable action) {
        if (Thread.currentThread() == mainThread) {
            action.run();
            return;
        }
        if (!running) throw new IllegalStateException("The server has stopped");
        FutureTask<Void> task = new FutureTask<>(action, null);
        queue.add(task);
        try {
            task.get();
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException error) {
            if (error.getCause() instanceof RuntimeException runtime) throw runtime;
            if (error.getCause() instanceof Error fatal) throw fatal;
            throw new IllegalStateException(error.getCause());
        }
    }

    // Plugins

    private record Loaded(JavaPlugin plugin, PluginDescriptionFile description) {}

    private void loadPlugins(boolean standIns, List<Path> sources) {
        List<Loaded> loaded = new ArrayList<>();
        if (standIns) for (String yaml : standInDescriptors()) loaded.add(instantiate(new PluginDescriptionFile(yaml), null, StandInServer.class.getClassLoader()));
        // A plugin whose plugin.yml cannot be read, or whose main class cannot be created, throws
        // out of loadPlugins and stops every later plugin from loading. A real server logs that
        // plugin and goes on with the others.
        for (Path source : sources) {
            try {
                PluginDescriptionFile description = new PluginDescriptionFile(readPluginYml(source));
                PluginLoader loader = new PluginLoader(description.getName(), source.toUri().toURL());
                pluginLoaders.add(loader);
                loaded.add(instantiate(description, source, loader));
            } catch (IOException error) {
                throw new UncheckedIOException("Cannot load plugin " + source, error);
            }
        }
        List<Loaded> ordered = dependencyOrder(loaded);
        for (Loaded entry : ordered) {
            server.getPluginManager().addPlugin(entry.plugin());
            server.register(entry.plugin(), entry.description());
        }
        for (Loaded entry : ordered) {
            try {
                entry.plugin().onLoad();
            } catch (Throwable error) {
                entry.plugin().getLogger().log(Level.SEVERE, "Error initializing " + entry.description().getName(), error);
            }
        }
        for (Loaded entry : ordered) {
            server.getPluginManager().enablePlugin(entry.plugin());
            enabledOrder.add(entry.plugin());
        }
    }

    /** A plugin's class loader: a class its own jar lacks is looked for in the other plugins' jars, as on the host. */
    private final class PluginLoader extends URLClassLoader {
        PluginLoader(String name, URL source) { super(name, new URL[] {source}, StandInServer.class.getClassLoader()); }

        @Override
        protected Class<?> findClass(String name) throws ClassNotFoundException {
            try {
                return own(name);
            } catch (ClassNotFoundException missing) {
                for (PluginLoader other : pluginLoaders) {
                    if (other == this) continue;
                    try {
                        return other.own(name);
                    } catch (ClassNotFoundException ignored) {
                        // not in that jar either
                    }
                }
                throw missing;
            }
        }

        private Class<?> own(String name) throws ClassNotFoundException {
            synchronized (getClassLoadingLock(name)) {
                Class<?> found = findLoadedClass(name);
                return found != null ? found : super.findClass(name);
            }
        }
    }

    private Loaded instantiate(PluginDescriptionFile description, Path source, ClassLoader loader) {
        try {
            JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
            plugin.init(server, description, folder.resolve("plugins").resolve(description.getName()).toFile(), source);
            return new Loaded(plugin, description);
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException("Cannot create main class " + description.getMain() + " of " + description.getName(), error);
        }
    }

    // Plugins come after the ones they (soft)depend on; otherwise in the given order.
    private static List<Loaded> dependencyOrder(List<Loaded> loaded) {
        // A missing dependency is never reported, and a plugin whose hard depend is absent is
        // still loaded and enabled. When no remaining plugin is free, as in a cycle, the first one
        // left is taken. A real server refuses to load such plugins.
        List<Loaded> remaining = new ArrayList<>(loaded), ordered = new ArrayList<>();
        while (!remaining.isEmpty()) {
            Set<String> waiting = new HashSet<>();
            for (Loaded entry : remaining) waiting.add(entry.description().getName());
            Loaded next = remaining.get(0);
            for (Loaded entry : remaining) {
                List<String> needs = new ArrayList<>(entry.description().getSoftDepend());
                needs.addAll(entry.description().getDepend());
                if (needs.stream().noneMatch(waiting::contains)) {
                    next = entry;
                    break;
                }
            }
            remaining.remove(next);
            ordered.add(next);
        }
        return ordered;
    }

    private static String readPluginYml(Path source) throws IOException {
        if (Files.isDirectory(source)) return Files.readString(source.resolve("plugin.yml"), StandardCharsets.UTF_8);
        try (ZipFile jar = new ZipFile(source.toFile())) {
            ZipEntry entry = jar.getEntry("plugin.yml");
            if (entry == null) throw new IOException("No plugin.yml in " + source);
            try (InputStream in = jar.getInputStream(entry)) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
        }
    }

    // The plugin.yml texts under standin-plugins/ on the host class path (a folder or a jar), sorted by file name.
    private static List<String> standInDescriptors() {
        Map<String, String> found = new TreeMap<>();
        try {
            Enumeration<URL> roots = StandInServer.class.getClassLoader().getResources(STAND_IN_PLUGINS);
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if (root.getProtocol().equals("file")) {
                    try (Stream<Path> files = Files.list(Path.of(root.toURI()))) {
                        for (Path file : files.filter(f -> f.toString().endsWith(".yml")).toList())
                            found.put(file.getFileName().toString(), Files.readString(file, StandardCharsets.UTF_8));
                    }
                } else if (root.getProtocol().equals("jar")) {
                    JarURLConnection connection = (JarURLConnection) root.openConnection();
                    connection.setUseCaches(false);
                    try (JarFile jar = connection.getJarFile()) {
                        for (JarEntry entry : Collections.list(jar.entries()))
                            if (entry.getName().startsWith(STAND_IN_PLUGINS + "/") && entry.getName().endsWith(".yml"))
                                try (InputStream in = jar.getInputStream(entry)) { found.put(entry.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8)); }
                    }
                }
            }
        } catch (IOException | URISyntaxException error) {
            throw new IllegalStateException("Cannot list the stand-in plugins", error);
        }
        return new ArrayList<>(found.values());
    }

    // Verbs (on the main thread)

    private void execute(String text, String[] words) {
        try {
            verb(text, words);
        } catch (RuntimeException error) {
            Client.print("[host] error: " + text.strip() + ": " + error);
            error.printStackTrace(System.out);
        }
    }

    private void verb(String text, String[] w) {
        switch (w[0].toLowerCase(Locale.ROOT)) {
            case "join" -> join(w[1], w.length > 2 && w[2].equalsIgnoreCase("bedrock"));
            case "quit" -> quit(online(w[1]));
            case "op" -> online(w[1]).setOp(true);
            case "as" -> server.dispatchCommand(online(w[1]), rest(text, 2).strip());
            case "chat" -> chat(online(w[1]), rest(text, 2).strip());
            case "tab" -> tab(w[1], rest(text, 2));
            case "pack" -> server.getPluginManager().callEvent(new PlayerResourcePackStatusEvent(online(w[1]), new UUID(0, 0),
                    PlayerResourcePackStatusEvent.Status.valueOf(w[2].toUpperCase(Locale.ROOT))));
            case "look" -> Actions.look(online(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]));
            case "slot" -> Actions.slot(online(w[1]), Integer.parseInt(w[2]));
            case "use" -> Actions.use(online(w[1]));
            case "attack" -> Actions.attack(online(w[1]));
            case "sneak" -> Actions.sneak(online(w[1]), w[2].equalsIgnoreCase("on"));
            case "input" -> {
                Set<String> keys = new HashSet<>();
                for (int i = 2; i < w.length; i++) keys.add(w[i].toLowerCase(Locale.ROOT));
                Actions.input(online(w[1]), keys);
            }
            case "block" -> Client.print(Actions.block(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3])));
            case "entities" -> Client.print(Actions.entities());
            case "craft" -> Crafting.craft(online(w[1]), w[2], List.of(w).subList(3, w.length));
            case "click" -> Crafting.click(online(w[1]), Integer.parseInt(w[2]), w.length > 3 && w[3].equalsIgnoreCase("shift"));
            case "close" -> Crafting.close(online(w[1]));
            case "inv" -> Client.print(Crafting.inv(online(w[1])));
            case "dialog" -> Dialogs.press(online(w[1]), Integer.parseInt(w[2]), answers(w));
            default -> {
                // Verbs of the stand-in plugins (papi, region) are registered in VERBS by those plugins.
                Consumer<String[]> extra = VERBS.get(w[0].toLowerCase(Locale.ROOT));
                if (extra != null) extra.accept(List.of(w).subList(1, w.length).toArray(new String[0]));
                else server.dispatchCommand(server.getConsoleSender(), text.strip());
            }
        }
    }

    private Player online(String name) {
        Player player = server.getPlayerExact(name);
        if (player == null) throw new IllegalArgumentException("No player named " + name + " is online");
        return player;
    }

    // The text after the first n words, as typed.
    private static String rest(String text, int n) {
        int i = 0;
        for (int word = 0; word < n; word++) {
            while (i < text.length() && Character.isWhitespace(text.charAt(i))) i++;
            while (i < text.length() && !Character.isWhitespace(text.charAt(i))) i++;
        }
        return i < text.length() ? text.substring(i + 1) : "";
    }

    private static Map<String, String> answers(String[] w) {
        Map<String, String> answers = new LinkedHashMap<>();
        for (int i = 3; i < w.length; i++) {
            int eq = w[i].indexOf('=');
            if (eq > 0) answers.put(w[i].substring(0, eq), w[i].substring(eq + 1));
        }
        return answers;
    }

    /**
     * Unlike a real server, no pre-login or login event is fired before PlayerJoinEvent, so
     * nothing can turn the player away here; the only refusal is a name that is already online.
     */
    private void join(String name, boolean bedrock) {
        if (server.getPlayerExact(name) != null) throw new IllegalArgumentException(name + " is already online");
        UUID id = bedrock ? new UUID(0, UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).getLeastSignificantBits())
                : UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        World world = server.getWorlds().get(0);
        // Every join places the player at the same fixed point of the first world. A real server
        // restores the saved position and inventory, but here only the persistent data container
        // carries over from the last session.
        Player player = new Player(name, id, new Location(world, 0.5, 65, 0.5));
        player.setBedrock(bedrock);
        PersistentDataContainer saved = playerData.get(id);
        if (saved != null) saved.copyTo(player.getPersistentDataContainer(), true);
        server.addPlayer(player);
        world.addEntity(player);
        PlayerJoinEvent event = new PlayerJoinEvent(player, Component.text(name + " joined the game", NamedTextColor.YELLOW));
        server.getPluginManager().callEvent(event);
        broadcast(event.joinMessage());
    }

    private void quit(Player player) {
        PlayerQuitEvent event = new PlayerQuitEvent(player, Component.text(player.getName() + " left the game", NamedTextColor.YELLOW));
        server.getPluginManager().callEvent(event);
        server.removePlayer(player);
        // The saved container lives only in this process's memory and is lost when the host exits.
        // A real server writes player data to files in the world folder.
        playerData.put(player.getUniqueId(), player.getPersistentDataContainer());
        player.getWorld().removeEntity(player);
        broadcast(event.quitMessage());
    }

    private void broadcast(Component message) {
        if (message == null) return;
        for (Player player : server.getOnlinePlayers()) player.sendMessage(message);
    }

    private void chat(Player player, String text) {
        Set<Audience> viewers = new LinkedHashSet<>(server.getOnlinePlayers());
        viewers.add(server.getConsoleSender());
        Component message = Component.text(text);
        // The event is built with the async flag set but is called on the main thread, inside a
        // console verb. Real Paper fires AsyncChatEvent off the main thread.
        AsyncChatEvent event = new AsyncChatEvent(true, player, viewers, ChatRenderer.defaultRenderer(), message, message, null);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) return;
        Component name = Component.text(player.getName());
        for (Audience viewer : event.viewers()) viewer.sendMessage(event.renderer().render(player, name, event.message(), viewer));
    }

    private void tab(String who, String partial) {
        if (who.equalsIgnoreCase("console")) Client.print("tab: " + String.join(" ", server.tabComplete(server.getConsoleSender(), partial)));
        else Client.show(online(who).getName(), "tab", String.join(" ", server.tabComplete(online(who), partial)));
    }
}
