/*
 * Runs the plugin's lifecycle, its commands and its content pipeline for custom items, recipes,
 * models, UI and a generated resource pack. A content operation reads config.yml and the content
 * files on the main thread in snapshot(), then compiles models and stages the pack on one
 * background worker in start(). It then returns to the main thread through callback(), where
 * finish() installs recipes, publishes the pack, swaps the live items, UI and models, and fires
 * ContentReloadEvent. The volatile busy flag acts as a shared lock: it is set on the main thread
 * before worker jobs start and cleared in main-thread callbacks, and reloads, imports, Bedrock
 * exports and Maker saves refuse to start while it is set. Maker web requests enter through
 * makerAction and follow the same round trip, and onDisable sets stopping so that queued callbacks
 * do nothing.
 */
package dev.openitems;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.openitems.event.ContentReloadEvent;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Keyed;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.components.FoodComponent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.RayTraceResult;

/**
 * Plugin entry point that is also its own event listener (join, pack status, quit) and the
 * executor and tab completer for both /openitems and /emote.
 */
public class OpenItems extends JavaPlugin implements Listener, TabExecutor {
    /**
     * Pack and discovery options read fresh from config.yml by snapshot(); publicUrl has its
     * trailing slashes already stripped, and prompt is MiniMessage-parsed, so packUrl() and
     * offer() can use them directly.
     */
    private record Settings(int format, String description, String url, boolean offer, boolean required, Component prompt, boolean discover, boolean hosted, String bind, int port, String publicUrl) {}
    /**
     * One complete generation of content inputs. snapshot() builds it on the main thread, the
     * worker reads it, and it becomes active only after finish() succeeds; "build" mode reuses the
     * active one instead of rereading files.
     */
    private record Snapshot(ItemRegistry.Loaded content, List<Recipe> recipes, List<PackBuilder.Asset> assets, Settings settings, EngineContent.Data engine, MotionContent.Data motion) {}
    /**
     * A single thread, so builds, imports, Bedrock exports and Maker store I/O run one at a time
     * in submission order; it is a daemon so a stuck job cannot keep the JVM alive, and onDisable
     * interrupts it with shutdownNow.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> { Thread thread = new Thread(runnable, "OpenItems-pack-builder"); thread.setDaemon(true); return thread; });
    /**
     * Staged packs that the worker prepared but finish() has not yet consumed; it is a concurrent
     * set because the worker adds entries and the main thread removes them, and onDisable closes
     * whatever is left.
     */
    private final Set<PackBuilder.Prepared> pending = ConcurrentHashMap.newKeySet();
    /**
     * Last known resource-pack state per player: "OFFERED", "BEDROCK_GEYSER_MANAGED", or the name
     * of the client's reported status; entries are dropped on quit, and /oi status shows
     * "NOT_OFFERED" when none exists.
     */
    private final Map<UUID, String> packStatuses = new HashMap<>();
    /**
     * buildCompletion is the future of the latest start() call and is failed on shutdown;
     * stopExpansion stays a no-op unless PlaceholderAPI was enabled at startup.
     */
    private ItemRegistry items; private RecipeManager recipes; private ItemBrowser browser; private FurnitureManager furniture; private SetupWizard setup; private ContentUI ui; private CustomLiquids liquids; private ModelRuntime models; private ModelEditor editor; private MakerService maker; private MakerStore makerStore; private CompletableFuture<Void> buildCompletion = CompletableFuture.completedFuture(null); private ProtectionHooks protection; private ClientPlatforms platforms; private BedrockExporter.Result bedrockExport; private BedrockRenderer bedrockRenderer; private Runnable stopExpansion = () -> {};
    /**
     * active and pack change together in finish(), host is non-null only while self-hosting, and
     * busy and stopping are volatile because other threads read them, for example through
     * isBuilding().
     */
    private Snapshot active; private PackBuilder.Built pack; private PackHost host; private volatile boolean busy; private volatile boolean stopping;

    public ItemRegistry items() { return items; }
    public ModelRuntime models() { return models; }
    public void openScreen(Player player, String id) { ui.screen(player, id); }
    public void showHud(Player player, String id) { ui.hud(player, id); }
    public void showDialog(Player player, String id) { ui.dialog(player, id); }
    public void playSound(Player player, String id) { ui.sound(player, id); }
    public boolean isBuilding() { return busy; }
    MakerService maker() { return maker; }
    /**
     * Returns false before onEnable has detected client platforms, so every player is treated as a
     * Java client until then.
     */
    public boolean isBedrock(Player player) { return platforms != null && platforms.isBedrock(player); }
    /**
     * The admin node grants everything; otherwise the node is openitems.<permission>, so the
     * permission "pack.send" checks openitems.pack.send.
     */
    public boolean allowed(CommandSender sender, String permission) { return sender.hasPermission("openitems.admin") || sender.hasPermission("openitems." + permission); }
    /**
     * Protection hooks are created in onLoad, earlier than everything else, so they exist before
     * any listener can call canBuild.
     */
    @Override public void onLoad() { protection = new ProtectionHooks(this); protection.load(); }
    /**
     * With no protection hooks loaded, every build check passes.
     */
    boolean canBuild(Player player, Location location, String flag) { return protection == null || protection.allowed(player, location, flag); }

    @Override public void onEnable() {
        // config.yml must exist on disk because snapshot() loads the file directly instead of
        // using the cached configuration.
        saveDefaultConfig();
        platforms = ClientPlatforms.discover(this);
        // The Bedrock world bridge is only attempted when Geyser-Spigot runs on this same server
        // and is enabled.
        Plugin localGeyser = Bukkit.getPluginManager().getPlugin("Geyser-Spigot");
        // LinkageError is caught as well, because a missing or incompatible Geyser API fails at
        // class-linking time; on failure bedrockRenderer stays null, which later blocks /oi
        // bedrock install and reports the bridge as unavailable.
        if (localGeyser != null && localGeyser.isEnabled()) try { bedrockRenderer = new BedrockRenderer(this, localGeyser); Bukkit.getPluginManager().registerEvents(bedrockRenderer, this); } catch (Exception | LinkageError error) { getLogger().warning("Same-server Bedrock world bridge unavailable: " + GeyserApiBridge.root(error)); }
        // items.yml is copied only when absent, so a server owner's edits survive restarts.
        if (!new File(getDataFolder(), "items.yml").exists()) {
            saveResource("items.yml", false);
        }
        // Starter textures for the bundled ruby items, each copied only if its file is missing.
        for (String name : List.of("ruby", "ruby_sword")) {
            String asset = "pack/assets/openitems/textures/item/" + name + ".png";
            if (!new File(getDataFolder(), asset).exists()) saveResource(asset, false);
        }
        // Example content, models and pack assets are checked one by one; saveResource with false
        // never overwrites, and the exists() check avoids the warning it would log for files
        // already present.
        for (String asset : List.of("examples/advanced-items.yml", "examples/engine-items.yml", "examples/engine.yml", "examples/models/rune_bot.bbmodel", "examples/models/cart.bbmodel", "examples/models/bike.bbmodel", "examples/models/boat.bbmodel", "examples/models/plane.bbmodel", "examples/models/helicopter.bbmodel", "pack/assets/openitems/models/item/ruby_pedestal.json", "pack/assets/openitems/models/item/ruby_stool.json", "pack/assets/openitems/models/item/ruby_cache.json", "pack/assets/openitems/textures/font/heart.png")) {
            if (!new File(getDataFolder(), asset).exists()) saveResource(asset, false);
        }
        items = new ItemRegistry(this);
        recipes = new RecipeManager(this); browser = new ItemBrowser(this); furniture = new FurnitureManager(this); setup = new SetupWizard(this); ui = new ContentUI(this); models = new ModelRuntime(this);
        // Editor saves call back from its own context; callback() moves the reload onto the main
        // thread, and reloadWhenIdle waits out any running build.
        editor = new ModelEditor(getDataFolder().toPath(), () -> callback(this::reloadWhenIdle));
        makerStore = new MakerStore(getDataFolder().toPath());
        // Every web request from the Maker is routed through makerAction, which does its own
        // permission and busy checks.
        maker = new MakerService(this::makerAction);
        // The offline Maker page is rewritten on every enable; a write failure only logs a warning
        // and does not stop startup.
        try { Files.createDirectories(getDataFolder().toPath().resolve("generated")); Files.writeString(getDataFolder().toPath().resolve("generated/OpenItems-Maker.html"), MakerService.offlineHtml()); } catch (IOException error) { getLogger().warning("Could not write offline Maker: " + error.getMessage()); }
        // Throws immediately if plugin.yml lacks the openitems command, because no other feature
        // can be reached without it.
        Objects.requireNonNull(getCommand("openitems")).setExecutor(this); Objects.requireNonNull(getCommand("openitems")).setTabCompleter(this);
        // /emote is optional and, when declared, shares this executor, which rewrites it into
        // /openitems emote.
        if (getCommand("emote") != null) Objects.requireNonNull(getCommand("emote")).setExecutor(this);
        // If the liquid region journal cannot load, the plugin disables itself and returns before
        // any listener is registered or any content is built.
        try { liquids = new CustomLiquids(this, ui); } catch (Exception error) { getLogger().log(Level.SEVERE, "Cannot load liquid region journal", error); Bukkit.getPluginManager().disablePlugin(this); return; }
        // Registration happens only after every subsystem exists, so no handler can see a
        // half-built plugin.
        for (Listener listener : List.of(this, recipes, browser, new ItemActions(this), furniture, new CustomBlocks(this), setup, ui, liquids, models)) Bukkit.getPluginManager().registerEvents(listener, this);
        if (Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) stopExpansion = PapiIntegration.enable(this);
        // The first reload goes through the normal background pipeline; if snapshot() throws, the
        // plugin stays enabled with no active content and /oi reload can retry.
        try { start("reload", Bukkit.getConsoleSender()); } catch (Exception error) { reportFailure(Bukkit.getConsoleSender(), error); }
    }

    @Override public void onDisable() {
        if (bedrockRenderer != null) bedrockRenderer.close();
        // Set first so that callback() refuses new main-thread tasks and drops already queued ones
        // before the subsystems below are torn down.
        stopping = true;
        // Wakes anything waiting on the latest build; completeExceptionally has no effect if that
        // future has already completed.
        buildCompletion.completeExceptionally(new IllegalStateException("OpenItems is stopping"));
        if (maker != null) maker.close();
        // shutdownNow interrupts the worker and discards queued jobs, so staged packs they would
        // have handed over may remain only in pending.
        worker.shutdownNow(); stopExpansion.run();
        // Staged packs that never reached finish() are closed here, because their closing would
        // otherwise only happen inside finish().
        for (PackBuilder.Prepared prepared : pending) {
            try { prepared.close(); } catch (IOException error) { getLogger().warning("Could not clean a staged pack: " + error.getMessage()); }
        }
        pending.clear();
        // Null checks are needed because onEnable can return early, or fail, before these
        // subsystems exist.
        if (browser != null) browser.closeAll();
        if (furniture != null) furniture.closeAll();
        if (setup != null) setup.closeAll();
        if (ui != null) ui.closeAll();
        if (models != null) models.close(false);
        if (editor != null) editor.close();
        if (recipes != null) recipes.clear();
        if (host != null) host.close();
    }

    /**
     * Throws on any invalid setting or content, before anything live changes; callers treat an
     * exception here as "nothing to build".
     */
    private Snapshot snapshot() throws Exception {
        // A new YamlConfiguration is loaded from disk each time, so edits made to config.yml since
        // startup take effect without a restart.
        YamlConfiguration config = new YamlConfiguration(); config.load(new File(getDataFolder(), "config.yml"));
        // Trailing slashes are stripped from the public URL, so a base ending in "/" or "//" still
        // yields exactly one slash before "/packs/" in packUrl().
        String url = config.getString("pack.url", "").trim(); boolean hosted = config.getBoolean("pack.host.enabled", false); String publicUrl = config.getString("pack.host.public-url", "").replaceAll("/+$", "");
        // The external URL is checked only when set; the public URL is checked whenever hosting is
        // on, so a blank one fails because URI.create("") has no host.
        if (!url.isBlank()) checkUrl(url, false); if (hosted) checkUrl(publicUrl, true);
        // Defaults to 8123; for example 0 or 70000 is rejected before any host is created.
        int port = config.getInt("pack.host.port", 8123); if (port < 1 || port > 65535) throw new IllegalArgumentException("pack.host.port must be 1..65535");
        String bind = config.getString("pack.host.bind", "127.0.0.1"); if (bind.isBlank()) throw new IllegalArgumentException("pack.host.bind cannot be blank");
        // Defaults: pack format 88, offer on join true, required false, recipe discovery true.
        Settings settings = new Settings(config.getInt("pack.format", 88), config.getString("pack.description", "OpenItems custom content"), url, config.getBoolean("pack.offer-on-join", true), config.getBoolean("pack.required", false), MiniMessage.miniMessage().deserialize(config.getString("pack.prompt", "Custom textures")), config.getBoolean("recipes.discover-on-join", true), hosted, bind, port, publicUrl);
        // Items and recipes are parsed into plain results here; they go live only later, through
        // the install calls in finish().
        ItemRegistry.Loaded content = items.load(getDataFolder().toPath()); List<Recipe> loadedRecipes = recipes.load(content);
        // Each item becomes one pack asset, flagged as a block when the item defines a block.
        List<PackBuilder.Asset> assets = content.items().values().stream().map(item -> new PackBuilder.Asset(item.id(), item.texture(), item.handheld(), item.block() != null)).toList();
        // Engine and motion content are loaded against the newly parsed items, so their references
        // are checked against this generation rather than the live one.
        return new Snapshot(content, loadedRecipes, assets, settings, EngineContent.load(getDataFolder().toPath(), content.items()), MotionContent.load(getDataFolder().toPath(), content.items()));
    }

    // Accepts only HTTPS (or HTTP for self-hosting) URLs with a host and no credentials or fragment.
    private static void checkUrl(String value, boolean allowHttp) { URI uri = URI.create(value); if (uri.getHost() == null || uri.getUserInfo() != null || uri.getFragment() != null || (allowHttp && uri.getQuery() != null) || (!"https".equalsIgnoreCase(uri.getScheme()) && !(allowHttp && "http".equalsIgnoreCase(uri.getScheme())))) throw new IllegalArgumentException("Expected " + (allowHttp ? "HTTP(S)" : "HTTPS") + " pack URL without credentials/fragment (self-hosted base URLs also forbid queries)"); }

    /**
     * mode is "reload", "validate" or "build"; config and content errors are thrown synchronously
     * to the caller, while worker errors fail the returned future and are reported to sender.
     */
    private CompletableFuture<Void> start(String mode, CommandSender sender) throws Exception {
        // Only one content operation may run at a time; imports, Bedrock exports and Maker saves
        // hold the same flag.
        if (busy) throw new IllegalArgumentException("A content operation is already running. Use /oi status.");
        // "build" republishes the active snapshot without rereading any files, but models are
        // still recompiled on the worker below.
        Snapshot next = mode.equals("build") ? active : snapshot();
        if (next == null) throw new IllegalArgumentException("No active content yet. Use /oi reload.");
        // busy is set only after snapshot() has succeeded, so a configuration error never leaves
        // the flag stuck.
        CompletableFuture<Void> completion = new CompletableFuture<>(); buildCompletion = completion; busy = true;
        sender.sendMessage("OpenItems: " + (mode.equals("validate") ? "validating content" : "building pack") + " in the background...");
        worker.execute(() -> {
            PackBuilder.Prepared prepared = null;
            try {
                Settings settings = next.settings();
                // Model compilation and motion validation run on the worker in every mode, so
                // validate also catches model errors.
                ModelCompiler.Compiled compiledModels = ModelCompiler.compile(getDataFolder().toPath());
                next.motion().validate(compiledModels);
                // TreeMap keeps asset paths in sorted order, and engine assets are inserted first.
                Map<String, byte[]> extraAssets = new TreeMap<>(next.engine().assets());
                // A compiled model asset that uses the same path as an engine asset aborts the
                // build instead of silently replacing it.
                for (var generated : compiledModels.assets().entrySet()) if (extraAssets.putIfAbsent(generated.getKey(), generated.getValue()) != null) throw new IllegalArgumentException("Conflicting generated asset " + generated.getKey());
                // Validation produces a report from the same inputs a real build would use, but
                // never stages, publishes or installs anything.
                if (mode.equals("validate")) {
                    PackBuilder.Report report = PackBuilder.validate(getDataFolder().toPath(), next.assets(), settings.format(), settings.description(), extraAssets);
                    // busy is cleared inside the callback, so it changes only on the main thread,
                    // in step with the other live state.
                    callback(() -> { busy = false; showReport(sender, report, "Validation passed; live content was not changed"); completion.complete(null); });
                    return;
                }
                // Writes the pack to a staging area; finish() publishes it, and close() discards
                // the staging files.
                prepared = PackBuilder.prepare(getDataFolder().toPath(), next.assets(), settings.format(), settings.description(), extraAssets);
                // Tracked in pending so that onDisable can close it if finish() never runs.
                PackBuilder.Prepared staged = prepared; pending.add(staged);
                // finish() closes the staged pack itself; if the callback cannot be scheduled
                // because the plugin is stopping, it is removed and closed here instead.
                if (!callback(() -> { try { finish(next, staged, compiledModels, sender, completion); } finally { pending.remove(staged); } })) { pending.remove(staged); staged.close(); }
            } catch (Exception error) {
                // A cleanup failure is attached as suppressed, so the original build error is what
                // gets reported.
                if (prepared != null) { try { prepared.close(); } catch (Exception cleanup) { error.addSuppressed(cleanup); } }
                // The failure is reported and busy cleared on the main thread; the previous
                // snapshot stays active because finish() was never reached.
                callback(() -> { busy = false; reportFailure(sender, error); completion.completeExceptionally(error); });
            }
        });
        return completion;
    }

    // Runs the action on the main thread; returns false if the plugin is stopping or scheduling failed.
    private boolean callback(Runnable action) {
        // Once stopping is set, nothing is scheduled and callers learn this from the false return
        // value.
        if (stopping) return false;
        try {
            Bukkit.getScheduler().runTask(this, () -> {
                // Checked again when the task runs, because onDisable may start between scheduling
                // and execution.
                if (!stopping) action.run();
            });
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Runs on the main thread and makes one snapshot live; the staged pack is closed on every path
     * by the try-with-resources below.
     */
    private void finish(Snapshot next, PackBuilder.Prepared prepared, ModelCompiler.Compiled compiledModels, CommandSender sender, CompletableFuture<Void> completion) {
        // The current recipes are kept so that a failed publish can put them back.
        PackHost candidate = null; List<Recipe> previous = recipes.active();
        try (prepared) {
            Settings settings = next.settings();
            if (settings.hosted()) {
                // The running host is reused only if bind address and port are unchanged; any
                // change creates a new host and closes the old one only after everything else
                // succeeds.
                if (host != null && active.settings().bind().equals(settings.bind()) && active.settings().port() == settings.port()) candidate = host;
                else candidate = new PackHost(settings.bind(), settings.port(), settings.publicUrl(), getDataFolder().toPath().resolve("generated/versions"));
            }
            // Recipes are installed before the pack is published, and a publish failure reinstalls
            // the previous list before rethrowing.
            recipes.install(next.recipes());
            PackBuilder.Built built;
            try { built = PackBuilder.publish(prepared); }
            catch (Exception error) { recipes.install(previous); throw error; }
            // Read before active is replaced: players online at this moment are sent the pack
            // automatically only on the first successful activation.
            boolean firstActivation = active == null;
            items.install(next.content().items());
            ui.install(next.engine());
            // active and pack are swapped together, so packUrl() and the status commands never mix
            // two generations.
            active = next; pack = built; models.install(compiledModels, next.motion());
            // Listeners receive the new item IDs, model IDs and pack hash only after everything is
            // installed.
            Bukkit.getPluginManager().callEvent(new ContentReloadEvent(items.ids(), models.modelIds(), pack.hash()));
            // The old host is closed only when a different one replaces it, or when hosting was
            // turned off (candidate is null).
            if (host != null && host != candidate) host.close();
            host = candidate;
            // Editor and Maker links are built from the public URL, so both are re-pointed at it
            // after every successful build.
            if (host != null) {
                host.publish(pack);
                editor.origin(settings.publicUrl());
                host.editor(editor);
                maker.origin(settings.publicUrl());
                host.maker(maker);
            }
            // When enabled, rediscovery runs for everyone online, so recipes added by the reload
            // appear without reconnecting.
            if (settings.discover()) Bukkit.getOnlinePlayers().forEach(this::discover);
            if (firstActivation && settings.offer()) Bukkit.getOnlinePlayers().forEach(this::offer);
            showReport(sender, pack.report(), "Loaded " + items.ids().size() + " items and " + next.recipes().size() + " recipes");
            // Without self-hosting, the ZIP must be uploaded by hand to the configured URL, which
            // is why the message says so.
            sender.sendMessage(settings.hosted() ? "Pack hosted at " + packUrl() : "Pack: generated/resource-pack.zip — upload the rebuilt ZIP before offering it.");
            // Cleared before completing the future, so code that runs on completion, such as the
            // Maker's, sees the plugin as idle.
            busy = false;
            completion.complete(null);
        } catch (Exception error) {
            // Only a newly created host is closed on failure; a reused host is still the live one.
            if (candidate != null && candidate != host) candidate.close();
            reportFailure(sender, error); completion.completeExceptionally(error);
        } finally { busy = false; }
    }

    /**
     * Triggered by editor saves; it never runs a second operation beside a running one.
     */
    private void reloadWhenIdle() {
        if (stopping) return;
        // Retries every 20 ticks (about one second at the normal tick rate) until the running
        // operation clears busy.
        if (busy) { Bukkit.getScheduler().runTaskLater(this, this::reloadWhenIdle, 20L); return; }
        try { start("reload", Bukkit.getConsoleSender()); } catch (Exception error) { reportFailure(Bukkit.getConsoleSender(), error); }
    }

    private void showReport(CommandSender sender, PackBuilder.Report report, String message) {
        sender.sendMessage("OpenItems: " + message + ". " + report.files() + " pack files, " + report.bytes() + " bytes, " + report.elapsedMillis() + "ms.");
        // At most eight warnings reach chat; with eleven warnings, eight are sent and one line
        // points to the build report file.
        report.warnings().stream().limit(8).forEach(warning -> sender.sendMessage("Warning: " + warning));
        if (report.warnings().size() > 8) sender.sendMessage("More warnings are in generated/build-report.json.");
    }
        private void reportFailure(CommandSender sender, Exception error) {
        // The "previous content remains active" claim holds because live state is swapped only at
        // the end of finish().
        sender.sendMessage("OpenItems: " + error.getMessage() + ". Previous live content remains active.");
        getLogger().log(Level.SEVERE, "Content operation failed", error);
    }

    /**
     * Empty until a pack has been built; when self-hosted the URL ends in the pack hash, for
     * example publicUrl + "/packs/" + hash + ".zip", so each build gets a new URL; otherwise it is
     * the configured pack.url, which may be blank.
     */
    private String packUrl() { return active == null || pack == null ? "" : active.settings().hosted() ? active.settings().publicUrl() + "/packs/" + pack.hash() + ".zip" : active.settings().url(); }
    private void offer(Player player) {
        // Bedrock players get no Java pack offer, only a status marker, because Geyser supplies
        // their packs.
        if (isBedrock(player)) { packStatuses.put(player.getUniqueId(), "BEDROCK_GEYSER_MANAGED"); return; }
        // The SHA-1 lets clients reuse a cached copy; with a blank URL nothing is sent and the
        // status stays unchanged.
        if (!packUrl().isBlank()) { player.setResourcePack(packUrl(), pack.sha1(), active.settings().prompt(), active.settings().required()); packStatuses.put(player.getUniqueId(), "OFFERED"); }
    }
    /**
     * Anvil and brewing entries are excluded; every other active recipe is cast to Keyed, so any
     * new recipe type must be Keyed or be filtered out here.
     */
    private void discover(Player player) { List<NamespacedKey> keys = recipes.active().stream().filter(recipe -> !(recipe instanceof RecipeManager.Anvil) && !(recipe instanceof RecipeManager.Brewing)).map(recipe -> ((Keyed) recipe).getKey()).toList(); player.discoverRecipes(keys); }
    /**
     * Waits 20 ticks before acting and rechecks that the player is still online; the setup hint is
     * shown once per player, marked by a setup_seen byte stored on the player.
     */
    @EventHandler public void join(PlayerJoinEvent event) { Bukkit.getScheduler().runTaskLater(this, () -> { if (event.getPlayer().isOnline() && active != null) { if (active.settings().offer()) offer(event.getPlayer()); if (active.settings().discover()) discover(event.getPlayer()); } if (event.getPlayer().isOnline() && allowed(event.getPlayer(), "setup") && !event.getPlayer().getPersistentDataContainer().has(new NamespacedKey(this, "setup_seen"))) { event.getPlayer().sendMessage(Component.text("OpenItems is ready. [Open setup wizard]").clickEvent(ClickEvent.runCommand("/oi setup"))); event.getPlayer().getPersistentDataContainer().set(new NamespacedKey(this, "setup_seen"), PersistentDataType.BYTE, (byte) 1); } }, 20L); }
    /**
     * Stores the client's reported status name, which /oi status later shows to that player.
     */
    @EventHandler public void status(PlayerResourcePackStatusEvent event) { packStatuses.put(event.getPlayer().getUniqueId(), event.getStatus().name()); }
    @EventHandler public void quit(PlayerQuitEvent event) { packStatuses.remove(event.getPlayer().getUniqueId()); }

    @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // /emote is rewritten to /openitems emote, so "/emote wave Alex" runs with args ["emote",
        // "wave", "Alex"] and the emote permission.
        if (command.getName().equalsIgnoreCase("emote")) {
            String[] scoped = new String[args.length + 1]; scoped[0] = "emote";
            System.arraycopy(args, 0, scoped, 1, args.length);
            return onCommand(sender, Objects.requireNonNull(getCommand("openitems")), label, scoped);
        }
        // No arguments means "help", which skips the permission check and reaches usage() through
        // the default branch.
        String sub = args.length == 0 ? "help" : args[0].toLowerCase(Locale.ROOT);
        // Pack actions have their own nodes: "/oi pack send" needs pack.send and a bare "/oi pack"
        // needs pack.info.
        String permission = sub.equals("pack") ? "pack." + (args.length > 1 ? args[1].toLowerCase(Locale.ROOT) : "info") : sub;
        if (!sub.equals("help") && !allowed(sender, permission)) { sender.sendMessage("You need openitems." + permission + "."); return true; }
        try {
            switch (sub) {
                case "maker" -> {
                    // The live Maker needs the self-hosted web server; the token is tied to the
                    // player's UUID, or to null when sent from the console, and makerAuthorized
                    // checks that owner on each request.
                    if (args.length == 1) { if (host == null) throw new IllegalArgumentException("Choose self-hosting in /oi setup for the live Maker. Offline Maker: generated/OpenItems-Maker.html; import its project ZIP with /oi maker import <file.zip>."); String token = maker.create(sender instanceof Player player ? player.getUniqueId() : null); String url = active.settings().publicUrl() + "/maker/" + token; sender.sendMessage(Component.text("Open Maker: " + url).clickEvent(ClickEvent.openUrl(url))); }
                    else if (args.length == 3 && args[1].equalsIgnoreCase("import")) {
                        // Only letters, digits, '_', '.' and '-' ending in .zip are accepted, so
                        // the name cannot contain a path separator and is resolved inside the
                        // inbox folder.
                        if (!args[2].matches("[a-zA-Z0-9_.-]+\\.zip")) throw new IllegalArgumentException("Use a ZIP filename inside OpenItems/inbox");
                        JsonObject request = new JsonObject(); request.addProperty("file", args[2]);
                        // The import runs like a Maker save, and its result message is delivered
                        // back on the main thread.
                        makerAction(sender instanceof Player player ? player.getUniqueId() : null, "import", request).whenComplete((value, failure) -> callback(() -> sender.sendMessage(failure == null ? "Maker: " + value.get("message").getAsString() : "Maker: " + failure.getMessage())));
                    } else throw new IllegalArgumentException("Usage: /oi maker [import <file.zip>]");
                }
                case "make" -> { if (sender instanceof Player player) setup.createDialog(player); else throw new IllegalArgumentException("Open /oi make in game"); }
                case "bedrock" -> {
                    // Status only prints detection, bridge and last-export information; it never
                    // starts work.
                    if (args.length == 1 || args.length == 2 && args[1].equalsIgnoreCase("status")) {
                        sender.sendMessage("Bedrock detection API: " + (platforms.available() ? "available" : "not present locally; use Floodgate backend API for proxy Geyser"));
                        if (sender instanceof Player player) sender.sendMessage("Your detected client: " + (isBedrock(player) ? "Bedrock" : "Java or unknown"));
                        sender.sendMessage(bedrockRenderer == null ? "Same-server world bridge: unavailable; install a compatible Geyser-Spigot locally." : bedrockRenderer.status(pack == null ? "" : pack.hash()));
                        sender.sendMessage("World rendering is experimental. Full Bedrock compatibility is not certified; held/worn 3D art, fonts and custom audio are not converted.");
                        if (bedrockExport != null) sender.sendMessage("Last item export: " + bedrockExport.mapped() + "/" + bedrockExport.total() + " mapped; " + bedrockExport.warnings().size() + " warnings. Re-export after content changes.");
                        sender.sendMessage("Same-server setup: /oi bedrock install, then fully restart Paper and reconnect. /oi bedrock export creates a portable bundle.");
                    } else if (args.length == 2 && Set.of("export", "install").contains(args[1].toLowerCase(Locale.ROOT))) {
                        // Export shares the worker and the busy flag with content builds, so it
                        // cannot run while a pack is being rebuilt.
                        if (busy) throw new IllegalArgumentException("Wait for the current content operation");
                        if (active == null || pack == null) throw new IllegalArgumentException("Wait for a successful content build");
                        // Item data and a copy of the pack hash are collected on the main thread
                        // before the worker starts, so the worker never reads live content.
                        var inputs = bedrockItems(); byte[] javaHash = pack.sha1().clone(); boolean install = args[1].equalsIgnoreCase("install");
                        if (install && bedrockRenderer == null) throw new IllegalArgumentException("Same-server install requires local Geyser-Spigot with API 2.11+; use export for item mappings on a separate instance");
                        // Geyser directories are resolved on the main thread as well, and only for
                        // install, which requires the local bridge.
                        Path geyserDirectory = install ? bedrockRenderer.configDirectory() : null;
                        Path geyserPacks = install ? bedrockRenderer.packDirectory() : null;
                        // busy is set here and cleared in either callback below.
                        busy = true; sender.sendMessage("Building Bedrock item mappings and supported world models in the background...");
                        worker.execute(() -> {
                            try {
                                var result = BedrockExporter.export(getDataFolder().toPath(), javaHash, inputs);
                                // Installing reuses the bundle just exported, so install always
                                // includes a fresh export.
                                if (install) BedrockInstaller.install(getDataFolder().toPath(), geyserDirectory, geyserPacks, result.bundle());
                                callback(() -> {
                                    busy = false; bedrockExport = result;
                                    sender.sendMessage("Exported " + result.mapped() + "/" + result.total() + " item mappings and " + result.visualModels() + " world model definitions. Read generated/bedrock/OpenItems-bedrock.zip compatibility-report.json.");
                                    if (install) sender.sendMessage("Installed into local Geyser and enabled custom content. Previous files/config are backed up under bedrock/backups. Fully restart Paper, then reconnect Bedrock clients and accept the pack.");
                                    result.warnings().stream().limit(5).forEach(warning -> sender.sendMessage("Warning: " + warning));
                                });
                            } catch (Exception failure) { callback(() -> { busy = false; reportFailure(sender, failure); }); }
                        });
                    } else throw new IllegalArgumentException("Usage: /oi bedrock [status|export|install]");
                }
                case "import" -> {
                    // Accepts one to two arguments after "import"; the folder defaults to the
                    // format name.
                    if (args.length < 2 || args.length > 3) throw new IllegalArgumentException("/oi import <itemsadder|nexo|oraxen|craftengine|modelengine|bettermodel> [folder]");
                    if (busy) throw new IllegalArgumentException("Wait for the current content operation");
                    String format = args[1].toLowerCase(Locale.ROOT); String folder = args.length == 3 ? args[2] : format; busy = true;
                    // Runs on the worker and only writes files; nothing goes live until the next
                    // validate and reload.
                    sender.sendMessage("Importing on the build worker. Existing conflicting files will not be overwritten.");
                    worker.execute(() -> { try { ContentImporter.Report report = ContentImporter.run(getDataFolder().toPath(), format, folder); callback(() -> { busy = false; sender.sendMessage("Imported " + report.items() + " items, " + report.assets() + " assets. " + report.warnings().size() + " warnings: " + report.report()); sender.sendMessage("Review the report, then /oi validate and /oi reload. World content was not migrated."); }); } catch (Exception failure) { callback(() -> { busy = false; reportFailure(sender, failure); }); } });
                }
                // Editor links need both a model ID and the self-hosted server, because the link
                // is served from the public URL.
                case "edit" -> { if (args.length != 2 || host == null) throw new IllegalArgumentException("Enable self-hosting with /oi setup, then /oi edit <model-id>"); String token = editor.create(args[1]); String url = active.settings().publicUrl() + "/edit/" + token; sender.sendMessage(Component.text("Open model editor: " + url).clickEvent(ClickEvent.openUrl(url))); }
                case "despawn" -> { if (sender instanceof Player player) models.despawn(player); else throw new IllegalArgumentException("Stand near the owned content to remove"); }
                case "models" -> sender.sendMessage("Models: " + String.join(", ", models.modelIds()));
                // All branches need a player; unbind and bind/animate target the living entity hit
                // by a ray trace of up to 8 blocks, "emote accept" answers an invite, and each
                // name after the emote ID must be an online player or the command fails.
                case "model", "spawn", "bind", "unbind", "vehicle", "emote", "animate" -> { if (!(sender instanceof Player player)) throw new IllegalArgumentException("This command requires a player"); if (sub.equals("unbind")) { RayTraceResult hit = player.rayTraceEntities(8); if (hit != null && hit.getHitEntity() instanceof LivingEntity living) models.unbind(living); else throw new IllegalArgumentException("Look at a living entity"); break; } if (args.length < 2) throw new IllegalArgumentException("Specify a content ID"); switch (sub) { case "spawn" -> models.spawnEntity(player, args[1]); case "model" -> models.spawnModel(player, args[1]); case "vehicle" -> models.vehicle(player, args[1]); case "emote" -> { if (args[1].equalsIgnoreCase("accept")) { models.accept(player); break; } List<Player> invited = new ArrayList<>(); for (int i = 2; i < args.length; i++) invited.add(online(args[i])); models.emote(player, args[1], invited); } case "bind", "animate" -> { RayTraceResult hit = player.rayTraceEntities(8); if (hit == null || !(hit.getHitEntity() instanceof LivingEntity living)) throw new IllegalArgumentException("Look at a living entity"); if (sub.equals("bind")) models.bind(living, args[1]); else models.play(living, args[1]); } } }
                case "liquid" -> { if (!(sender instanceof Player player)) throw new IllegalArgumentException("Pool selections require a player"); liquids.command(player, args); }
                // The target defaults to the sender when no player name is given; acting on
                // someone else also needs the "<sub>.others" node, for example
                // openitems.screen.others.
                case "screen", "hud", "sound", "dialog" -> { if (args.length < 2 || args.length > 3) throw new IllegalArgumentException("Usage: /oi " + sub + " <id> [player]"); Player target = args.length == 3 ? online(args[2]) : sender instanceof Player p ? p : null; if (target == null) throw new IllegalArgumentException("Specify an online player"); if (target != sender && !allowed(sender, sub + ".others")) throw new IllegalArgumentException("You need openitems." + sub + ".others"); switch (sub) { case "screen" -> ui.screen(target, args[1]); case "hud" -> ui.hud(target, args[1]); case "sound" -> ui.sound(target, args[1]); case "dialog" -> ui.dialog(target, args[1]); } }
                // No argument opens the GUI for players; starter, host <base-url> and external
                // <download-url> work from the console too.
                case "setup" -> { if (args.length == 1 && sender instanceof Player player) setup.open(player); else if (args.length == 2 && args[1].equalsIgnoreCase("starter")) setup.starter(sender); else if (args.length == 3 && Set.of("host", "external").contains(args[1].toLowerCase(Locale.ROOT))) setup.configure(sender, args[1].toLowerCase(Locale.ROOT), args[2]); else throw new IllegalArgumentException("Usage: /oi setup [starter|host <base-url>|external <download-url>]"); }
                case "create" -> { if (args.length != 3) throw new IllegalArgumentException("Usage: /oi create <id> <material>"); setup.create(sender, args[1], args[2]); }
                // Both modes go through start(), so they share the busy check and report
                // asynchronously.
                case "reload", "validate" -> { if (args.length != 1) throw new IllegalArgumentException("Usage: /oi " + sub); start(sub, sender); }
                // The pack line appears only after a successful build, and the personal pack
                // status only for players.
                case "status" -> { sender.sendMessage("OpenItems " + getPluginMeta().getVersion() + ": " + items.ids().size() + " items | " + recipes.active().size() + " recipes | build " + (busy ? "RUNNING" : "idle")); sender.sendMessage("Models: " + models.modelIds().size() + " definitions | " + models.activeModels() + " active | vehicles: " + models.activeVehicles()); if (pack != null) sender.sendMessage("Pack: " + pack.hash() + " | warnings: " + pack.report().warnings().size() + " | URL: " + (packUrl().isBlank() ? "not configured" : packUrl())); if (sender instanceof Player p) sender.sendMessage("Your pack status: " + packStatuses.getOrDefault(p.getUniqueId(), "NOT_OFFERED")); }
                case "list" -> sender.sendMessage("OpenItems: " + String.join(", ", items.ids()));
                case "menu" -> { if (sender instanceof Player player) browser.open(player, 0); else throw new IllegalArgumentException("Only players can open the item browser"); }
                // Reports both the ID stored on the held stack and whether that ID is still
                // registered after the latest reload.
                case "inspect" -> { if (sender instanceof Player player) { String id = items.identify(player.getInventory().getItemInMainHand()); sender.sendMessage(id == null ? "This is not an OpenItems item." : "ID: openitems:" + id + " | registered: " + items.get(id).isPresent()); } else throw new IllegalArgumentException("Only players can inspect held items"); }
                // A non-numeric amount throws NumberFormatException, a subclass of
                // IllegalArgumentException, so it is reported as a plain message; 150 items with a
                // maximum stack of 64 are given as 64, 64 and 22.
                case "give" -> { if (args.length < 3 || args.length > 4) throw new IllegalArgumentException("Usage: /oi give <player> <id> [amount]"); Player target = online(args[1]); ItemRegistry.Definition item = items.get(args[2]).orElseThrow(() -> new IllegalArgumentException("Unknown item: " + args[2])); int amount = args.length == 4 ? Integer.parseInt(args[3]) : 1; if (amount < 1 || amount > 256 * 9) throw new IllegalArgumentException("Amount must be 1..2304"); int total = amount; while (amount > 0) { int size = Math.min(amount, item.template().getMaxStackSize()); amount -= size; give(target, item.create(size)); } sender.sendMessage("Gave " + total + " " + item.id() + " to " + target.getName() + "."); }
                case "refresh" -> {
                    // The target defaults to the sender when it is a player; the console must name
                    // a player.
                    Player target = args.length == 2 ? online(args[1]) : sender instanceof Player p ? p : null;
                    if (target == null || args.length > 2) throw new IllegalArgumentException("Usage: /oi refresh [player]");
                    int changed = 0; List<ItemStack> overflow = new ArrayList<>();
                    // Every slot is rebuilt from its current definition; stacks whose ID is no
                    // longer registered are left unchanged.
                    for (int slot = 0; slot < target.getInventory().getSize(); slot++) {
                        ItemStack old = target.getInventory().getItem(slot); String id = items.identify(old); if (id == null) continue;
                        ItemRegistry.Definition definition = items.get(id).orElse(null); if (definition == null) continue;
                        // The new maximum stack size may be smaller than the old stack, so the
                        // rebuilt stack is capped at it.
                        int max = definition.template().getMaxStackSize(); ItemStack updated = definition.create(Math.min(old.getAmount(), max));
                        // Existing damage is carried over but kept below the new maximum, so
                        // refreshing never breaks a tool: damage 300 against a new maximum of 250
                        // becomes 249.
                        if (old.getItemMeta() instanceof Damageable before && updated.getItemMeta() instanceof Damageable after) { after.setDamage(Math.min(before.getDamage(), after.hasMaxDamage() ? after.getMaxDamage() - 1 : Math.max(0, updated.getType().getMaxDurability() - 1))); updated.setItemMeta(after); }
                        // Whatever did not fit becomes extra stacks: 100 items with a new maximum
                        // of 64 leave 36, which become one extra stack.
                        for (int remaining = old.getAmount() - updated.getAmount(); remaining > 0; remaining -= Math.min(remaining, max)) overflow.add(definition.create(Math.min(remaining, max)));
                        target.getInventory().setItem(slot, updated); changed++;
                    }
                    // Extra stacks are given after the loop, so they never land in slots the loop
                    // has yet to rebuild; items that do not fit are dropped at the player's feet.
                    overflow.forEach(overflowItem -> give(target, overflowItem));
                    sender.sendMessage("Refreshed " + changed + " inventory slots. Custom renames/enchantments were reset to configured values.");
                }
                case "pack" -> {
                    String action = args.length == 1 ? "info" : args[1].toLowerCase(Locale.ROOT);
                    // Rebuilds and republishes the active content without rereading files.
                    if (action.equals("build") && args.length == 2) start("build", sender);
                    else if (action.equals("send") && args.length <= 3) { Player target = args.length == 3 ? online(args[2]) : sender instanceof Player p ? p : null; if (target == null) throw new IllegalArgumentException("Specify an online player"); if (target != sender && !allowed(sender, "pack.send-others")) throw new IllegalArgumentException("You need openitems.pack.send-others"); if (isBedrock(target)) { packStatuses.put(target.getUniqueId(), "BEDROCK_GEYSER_MANAGED"); sender.sendMessage("Bedrock packs are supplied by Geyser, not Java pack offers. Install the exported item bundle on the Geyser instance and reconnect the client."); } else if (packUrl().isBlank()) throw new IllegalArgumentException("Configure pack.url or enable pack.host, then reload"); else { offer(target); sender.sendMessage("Sent pack offer to " + target.getName()); } }
                    else if (action.equals("info") && args.length <= 2) { if (pack == null) throw new IllegalArgumentException("No successful build yet"); sender.sendMessage("Pack: generated/resource-pack.zip | SHA-1: " + pack.hash()); sender.sendMessage("URL: " + (packUrl().isBlank() ? "not configured" : packUrl())); }
                    else usage(sender);
                }
                default -> usage(sender);
            }
        } catch (IllegalArgumentException e) { sender.sendMessage("OpenItems: " + e.getMessage()); }
        catch (Exception error) { reportFailure(sender, error); }
        // Always true, so Bukkit never prints the usage text from plugin.yml; usage() is used
        // instead.
        return true;
    }

    /**
     * Builds the per-item Bedrock input from active content, describing each item with Java-style
     * component keys taken from its template stack and its source config section.
     */
    private List<BedrockExporter.Item> bedrockItems() {
        List<BedrockExporter.Item> result = new ArrayList<>();
        for (ItemRegistry.Definition item : active.content().items().values()) {
            // Assumes every registered item has a source section under the same ID; the section
            // supplies options that the stack itself does not record.
            ItemStack stack = item.template(); ItemMeta meta = stack.getItemMeta(); ConfigurationSection source = active.content().sources().get(item.id()); JsonObject components = new JsonObject();
            components.addProperty("minecraft:max_stack_size", stack.getMaxStackSize());
            // Durability comes from the item's own maximum damage if set, otherwise from the
            // material, and is written only when one of them exists.
            if (meta instanceof Damageable damage && (damage.hasMaxDamage() || stack.getType().getMaxDurability() > 0)) components.addProperty("minecraft:max_damage", damage.hasMaxDamage() ? damage.getMaxDamage() : stack.getType().getMaxDurability());
            // The glint flag is written only when the source sets "glowing", so an item without
            // the key keeps the material's default.
            if (source.contains("glowing")) components.addProperty("minecraft:enchantment_glint_override", source.getBoolean("glowing"));
            // Eating time defaults to 1.6 seconds when food.seconds is not configured.
            if (meta.hasFood()) { FoodComponent food = meta.getFood(); JsonObject data = new JsonObject(); data.addProperty("nutrition", food.getNutrition()); data.addProperty("saturation", food.getSaturation()); data.addProperty("can_always_eat", food.canAlwaysEat()); components.add("minecraft:food", data); JsonObject consume = new JsonObject(); consume.addProperty("consume_seconds", source.getDouble("food.seconds", 1.6D)); consume.addProperty("animation", "eat"); components.add("minecraft:consumable", consume); }
            // The slot defaults to CHEST and is written in lower case.
            if (item.equipment() != null) { JsonObject equipment = new JsonObject(); equipment.addProperty("slot", source.getString("equipment.slot", "CHEST").toLowerCase(Locale.ROOT)); components.add("minecraft:equippable", equipment); }
            String name = meta.hasCustomName() ? PlainTextComponentSerializer.plainText().serialize(meta.customName()) : item.id();
            // An item counts as 3D when it places a block or has a custom item model JSON in the
            // pack folder.
            boolean geometry = item.block() != null || new File(getDataFolder(), "pack/assets/openitems/models/item/" + item.id() + ".json").exists();
            result.add(new BedrockExporter.Item(item.id(), stack.getType().getKey().toString(), item.texture(), name, item.handheld(), components, geometry, item.equipment() != null, source.getString("bedrock.texture", "")));
        }
        // Returns an unmodifiable list, which is handed to the worker thread.
        return List.copyOf(result);
    }

    private void makerAuthorized(UUID owner) { makerAuthorized(owner, false); }
    /**
     * A null owner skips the player check; otherwise the owner must be online with openitems.make
     * for "create" or openitems.maker for every other action, and shutdown rejects all actions.
     */
    private void makerAuthorized(UUID owner, boolean creation) { if (stopping) throw new IllegalArgumentException("OpenItems is stopping"); if (owner != null) { Player player = Bukkit.getPlayer(owner); if (player == null || !player.isOnline() || !allowed(player, creation ? "make" : "maker")) throw new IllegalArgumentException("Join the server with Maker permission and request a new link"); } }

    /**
     * A JSON status summary for the Maker page; bedrockFullVisuals is always reported as false.
     */
    JsonObject makerStatus() { JsonObject data = new JsonObject(); data.addProperty("building", busy); data.addProperty("items", items.ids().size()); data.addProperty("models", models.modelIds().size()); data.addProperty("packReady", pack != null); data.addProperty("packUrl", packUrl()); data.addProperty("selfHosted", host != null); data.addProperty("bedrockDetection", platforms.available()); data.addProperty("bedrockFullVisuals", false); data.addProperty("bedrockLocalBridge", bedrockRenderer != null); return data; }

    /**
     * All actions start on the main thread through callback(); the returned future is completed
     * there or on the worker, and is failed at once when the plugin is stopping.
     */
    CompletableFuture<JsonObject> makerAction(UUID owner, String action, JsonObject input) {
        CompletableFuture<JsonObject> future = new CompletableFuture<>();
        if (!callback(() -> {
            try {
                makerAuthorized(owner, action.equals("create"));
                // Live data such as materials and model IDs is read on the main thread, while the
                // saved entries list is read on the worker before the future completes.
                if (action.equals("catalog")) {
                    JsonObject result = makerStatus();
                    JsonArray materials = new JsonArray();
                    Arrays.stream(Material.values()).filter(m -> !m.isLegacy() && m.isItem() && !m.isAir()).forEach(m -> materials.add(m.name()));
                    result.add("materials", materials); JsonArray modelIds = new JsonArray(); models.modelIds().forEach(modelIds::add); result.add("modelIds", modelIds);
                    // getPlayer cannot return null here, because makerAuthorized has just required
                    // the owner to be online.
                    result.addProperty("player", owner == null ? "" : Bukkit.getPlayer(owner).getName());
                    worker.execute(() -> { try { result.add("entries", makerStore.list()); future.complete(result); } catch (Exception e) { future.completeExceptionally(e); } });
                } else if (action.equals("load")) {
                    // Loading reads only the Maker store, so it runs on the worker without
                    // touching busy.
                    worker.execute(() -> { try { future.complete(makerStore.load(input.get("kind").getAsString(), input.get("id").getAsString())); } catch (Exception e) { future.completeExceptionally(e); } });
                } else if (action.equals("try")) {
                    Player player = owner == null ? null : Bukkit.getPlayer(owner); if (player == null) throw new IllegalArgumentException("Open Maker from in game to try content");
                    String kind = input.get("kind").getAsString(), id = ContentIds.id(input.get("id").getAsString());
                    // Each content category maps to an /oi subcommand; for example an item becomes
                    // "give <player> <id>" and a HUD becomes "hud <id>".
                    String command = switch (MakerStore.category(kind)) {
                        case "items" -> "give " + player.getName() + " " + id;
                        case "models" -> "model " + id;
                        case "entities" -> "spawn " + id;
                        case "vehicles" -> "vehicle " + id;
                        case "emotes" -> "emote " + id;
                        case "screens" -> "screen " + id;
                        case "huds" -> "hud " + id;
                        case "sounds" -> "sound " + id;
                        case "dialogs" -> "dialog " + id;
                        default -> "";
                    };
                    if (command.isEmpty()) throw new IllegalArgumentException("Use the content in game: icons in chat; liquid pools require two selected corners");
                    // The subcommand word, for example "give", is checked as a permission up
                    // front; performCommand then runs it through onCommand with the player's own
                    // permissions.
                    String permission = command.split(" ")[0]; if (!allowed(player, permission)) throw new IllegalArgumentException("You need openitems." + permission + " to try this content");
                    player.performCommand("oi " + command); JsonObject result = new JsonObject(); result.addProperty("message", "Test command sent. Check your game and chat for the result."); future.complete(result);
                } else if (Set.of("save", "undo", "import", "create").contains(action)) {
                    // Saves share the busy lock with builds; it stays set from here until the
                    // reload below is started or an error clears it.
                    if (busy) throw new IllegalArgumentException("A build is running. Wait, then save again."); busy = true;
                    worker.execute(() -> {
                        try {
                            // undo restores a stored revision, import reads a project ZIP from the
                            // inbox folder, and save or create write the drafts; all three only
                            // produce a plan, and no files change until commit.
                            MakerStore.Plan plan = action.equals("undo") ? makerStore.undo(input.get("kind").getAsString(), input.get("id").getAsString(), input.get("revision").getAsString()) : makerStore.save(action.equals("import") ? makerStore.readProject(getDataFolder().toPath().resolve("inbox/" + input.get("file").getAsString()).toAbsolutePath().normalize()) : input.getAsJsonArray("drafts"));
                            // Back on the main thread, authorization is checked again because the
                            // owner may have left; after commit, snapshot() serves as a dry check
                            // that rolls the files back on failure, and busy is cleared just
                            // before start() because start() refuses to run while busy is set.
                            if (!callback(() -> { try { makerAuthorized(owner, action.equals("create")); plan.commit(); try { snapshot(); } catch (Exception snapshotError) { plan.rollback(); throw snapshotError; } busy = false; start("reload", Bukkit.getConsoleSender()).whenComplete((ignored, startError) -> {
                                try {
                                    // A failed reload restores the previous files; the live
                                    // content was never swapped, so files and server stay
                                    // consistent.
                                    if (startError != null) { plan.rollback(); future.completeExceptionally(new IllegalArgumentException("Not published. Previous files restored. " + startError.getMessage())); }
                                    else { JsonObject result = makerStatus(); result.addProperty("message", (action.equals("undo") ? "Previous save restored and built." : "Saved and built. Your content is active.") + (bedrockRenderer == null ? "" : " For Bedrock assets, run /oi bedrock install and fully restart Paper.")); boolean offered = false; Player creator = owner == null ? null : Bukkit.getPlayer(owner); if (creator != null && creator.isOnline() && active.settings().offer() && !packUrl().isBlank() && allowed(creator, "pack.send")) { try { offer(creator); offered = !isBedrock(creator); } catch (RuntimeException offerError) { getLogger().warning("Maker built the pack, but could not offer it: " + offerError.getMessage()); } } result.addProperty("packOffered", offered); future.complete(result); worker.execute(() -> { try { makerStore.pruneHistory(); } catch (Exception cleanup) { getLogger().warning("Maker backup cleanup: " + cleanup.getMessage()); } }); }
                                } catch (Exception rollbackError) { future.completeExceptionally(rollbackError); }
                            }); } catch (Exception callbackError) { busy = false; future.completeExceptionally(callbackError); } })) future.completeExceptionally(new IllegalStateException("OpenItems stopped"));
                        } catch (Exception failure) { callback(() -> { busy = false; future.completeExceptionally(failure); }); }
                    });
                } else throw new IllegalArgumentException("Unknown Maker action");
            } catch (Exception error) { future.completeExceptionally(error); }
        })) future.completeExceptionally(new IllegalStateException("OpenItems stopped"));
        return future;
    }

    /**
     * Matches the exact name only and throws with a user-facing message, so callers need no null
     * check.
     */
    private Player online(String name) { Player player = Bukkit.getPlayerExact(name); if (player == null) throw new IllegalArgumentException("Player must be online: " + name); return player; }
    /**
     * addItem returns what did not fit, and each leftover is dropped at the player's location
     * instead of being lost.
     */
    private void give(Player player, ItemStack stack) { player.getInventory().addItem(stack).values().forEach(leftover -> player.getWorld().dropItemNaturally(player.getLocation(), leftover)); }
    /**
     * Each help line appears only when the sender holds a permission for that group of commands.
     */
    private void usage(CommandSender sender) { sender.sendMessage("OpenItems — independent custom content engine"); if (allowed(sender, "setup")) sender.sendMessage(Component.text("[Setup wizard] /oi setup — install examples and configure your pack").clickEvent(ClickEvent.runCommand("/oi setup"))); sender.sendMessage("Browse: /oi menu | list | inspect | screen <id> | hud <id|clear> | dialog <id> | sound <id>"); sender.sendMessage("Emotes: /emote <id> [players...] | accept | decline | stop"); if (allowed(sender, "give")) sender.sendMessage("Items: /oi give <player> <id> [amount] | create <id> <material> | refresh [player]"); if (allowed(sender, "model")) sender.sendMessage("World: /oi models | model <id> | spawn <id> | vehicle <id> | bind <id> | animate <animation> | unbind | despawn"); if (allowed(sender, "reload")) sender.sendMessage("Create: /oi make | maker | bedrock [status|export|install] | status | validate | reload | pack [info|build|send [player]] | edit <model> | import <format> [folder] | liquid <corner|fill|clear|list>"); }

    @Override public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // /emote completion offers emote IDs and accept/decline/stop for the first argument, and
        // online player names for the invite arguments after it.
        if (command.getName().equalsIgnoreCase("emote")) { if (!allowed(sender, "emote")) return List.of(); List<String> values = new ArrayList<>(); if (args.length <= 1) { values.addAll(models.emoteIds()); values.addAll(List.of("accept", "decline", "stop")); } else Bukkit.getOnlinePlayers().forEach(player -> values.add(player.getName())); String prefix = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT); return values.stream().filter(value -> value.toLowerCase(Locale.ROOT).startsWith(prefix)).sorted().toList(); }
        List<String> candidates = new ArrayList<>();
        // Subcommands are offered only if the sender may run them; "pack" appears when any one of
        // its three action permissions is held.
        if (args.length == 1) { for (String sub : List.of("maker", "make", "bedrock", "list", "menu", "inspect", "status", "give", "refresh", "validate", "reload", "setup", "create", "screen", "hud", "sound", "dialog", "liquid", "models", "model", "spawn", "bind", "unbind", "vehicle", "emote", "animate", "edit", "import", "despawn")) if (allowed(sender, sub)) candidates.add(sub); if (allowed(sender, "pack.info") || allowed(sender, "pack.send") || allowed(sender, "pack.build")) candidates.add("pack"); }
        else if (args.length == 2 && args[0].equalsIgnoreCase("pack")) { for (String sub : List.of("info", "build", "send")) if (allowed(sender, "pack." + sub)) candidates.add(sub); }
        else if (args.length == 2 && allowed(sender, args[0].toLowerCase(Locale.ROOT))) switch (args[0].toLowerCase(Locale.ROOT)) { case "model", "bind", "edit" -> candidates.addAll(models.modelIds()); case "spawn" -> candidates.addAll(models.entityIds()); case "vehicle" -> candidates.addAll(models.vehicleIds()); case "screen" -> candidates.addAll(ui.data().screens().keySet()); case "hud" -> { candidates.addAll(ui.data().huds().keySet()); candidates.add("clear"); } case "sound" -> candidates.addAll(ui.data().sounds().keySet()); case "dialog" -> candidates.addAll(ui.data().dialogs().keySet()); case "emote" -> { candidates.addAll(models.emoteIds()); candidates.addAll(List.of("accept", "decline", "stop")); } case "bedrock" -> candidates.addAll(List.of("status", "export", "install")); case "setup" -> candidates.addAll(List.of("starter", "host", "external")); case "liquid" -> candidates.addAll(List.of("corner", "fill", "clear", "list")); case "import" -> candidates.addAll(List.of("itemsadder", "nexo", "oraxen", "craftengine", "modelengine", "bettermodel")); case "give", "refresh" -> Bukkit.getOnlinePlayers().forEach(player -> candidates.add(player.getName())); default -> { } }
        else if (args.length == 3 && args[0].equalsIgnoreCase("liquid") && args[1].equalsIgnoreCase("fill") && allowed(sender, "liquid")) candidates.addAll(ui.data().liquids().keySet());
        else if (args.length == 3 && args[0].equalsIgnoreCase("create") && allowed(sender, "create")) Arrays.stream(Material.values()).filter(material -> !material.isLegacy() && material.isItem() && !material.isAir()).forEach(material -> candidates.add(material.name()));
        else if (args.length == 3 && args[0].equalsIgnoreCase("give") && allowed(sender, "give")) candidates.addAll(items.ids());
        else if ((args.length == 2 && (args[0].equalsIgnoreCase("give") && allowed(sender, "give") || args[0].equalsIgnoreCase("refresh") && allowed(sender, "refresh"))) || (args.length == 3 && args[0].equalsIgnoreCase("pack") && args[1].equalsIgnoreCase("send") && allowed(sender, "pack.send-others"))) Bukkit.getOnlinePlayers().forEach(player -> candidates.add(player.getName()));
        // Matching ignores case and the result is sorted; with no arguments the prefix is empty
        // and every candidate matches.
        String prefix = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        return candidates.stream().filter(value -> value.toLowerCase(Locale.ROOT).startsWith(prefix)).sorted().toList();
    }
}
