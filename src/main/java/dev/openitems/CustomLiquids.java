/*
 * Lets a player mark two corners and fill that box's air and liquid cells with a configured
 * liquid, writing the replaced block data to a JSON journal before any block changes. A scheduler
 * task runs every tick and applies at most 250 queued changes per tick from one shared iterator,
 * either filling or restoring, so only one pool operation can run at a time. Every 20 ticks it
 * damages and applies effects to players standing in a pool's liquid. A flow listener stops liquid
 * from spreading out of any pool. A clear drops the region from the journal only after every
 * recorded block has been handled.
 */
package dev.openitems;

import com.google.gson.Gson;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.potion.PotionEffect;

/** Two-corner, batch-filled pools whose replaced air and liquid blocks are journaled before filling. */
final class CustomLiquids implements Listener {
    /**
     * Block coordinates of the player's feet, plus the world's UUID.
     */
    private record Corner(UUID world, int x, int y, int z) {}
    /**
     * second stays null until a second corner is chosen in the same world.
     */
    private record Selection(Corner first, Corner second) {}
    /**
     * Bounds are inclusive, and previous maps "x,y,z" to the block-data string of each cell that
     * was air or liquid before filling; only those cells are filled and later restored.
     */
    private record Region(String id, String definition, UUID world, int minX, int minY, int minZ,
                          int maxX, int maxY, int maxZ, Material material, Map<String, String> previous) {
        boolean contains(Block block) { return world.equals(block.getWorld().getUID())
            && block.getX() >= minX && block.getX() <= maxX && block.getY() >= minY && block.getY() <= maxY
            && block.getZ() >= minZ && block.getZ() <= maxZ; }
    }

    private final OpenItems plugin;
    private final ContentUI content;
    private final Path journal;
    /**
     * Selections live in memory only and are never journaled.
     */
    private final Map<UUID, Selection> selections = new HashMap<>();
    /**
     * Insertion order decides the journal's order and which pool clear picks when no ID is given.
     */
    private final Map<String, Region> regions = new LinkedHashMap<>();
    /**
     * While pending is non-null an operation is running; changing is its region, and clearing
     * tells a restore from a fill.
     */
    private Iterator<Map.Entry<String, String>> pending;
    private Region changing;
    private boolean clearing;
    private int tick;

    /**
     * Gson returns null for an empty journal file, so the null check leaves the map empty rather
     * than failing.
     */
    CustomLiquids(OpenItems plugin, ContentUI content) throws Exception {
        this.plugin = plugin; this.content = content; journal = plugin.getDataFolder().toPath().resolve("liquid-regions.json");
        if (Files.exists(journal)) { var loaded = new Gson().fromJson(Files.readString(journal), Region[].class); if (loaded != null) for (var region : loaded) regions.put(region.id(), region); }
        Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 1L, 1L);
    }
    private void save() throws Exception {
        // The temp file sits in the data folder so the atomic move stays on one filesystem; after
        // a successful move, deleteIfExists finds nothing to delete.
        var temp = Files.createTempFile(plugin.getDataFolder().toPath(), ".liquids-", ".tmp");
        try { Files.writeString(temp, new Gson().toJson(regions.values())); Files.move(temp, journal, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING); }
        finally { Files.deleteIfExists(temp); }
    }
    void command(Player player, String[] args) throws Exception {
        if (args.length < 2) throw new IllegalArgumentException("/oi liquid corner | fill <id> | clear [region] | list");
        switch (args[1].toLowerCase(Locale.ROOT)) {
            case "corner" -> {
                var location = player.getLocation();
                var corner = new Corner(location.getWorld().getUID(), location.getBlockX(), location.getBlockY(), location.getBlockZ());
                var selection = selections.get(player.getUniqueId());
                // A missing selection, a complete one, or a first corner in another world all
                // start over, so a third corner becomes a new first corner.
                if (selection == null || selection.second() != null || !selection.first().world().equals(corner.world())) {
                    selections.put(player.getUniqueId(), new Selection(corner, null));
                    player.sendMessage("First pool corner selected at your feet.");
                } else { selections.put(player.getUniqueId(), new Selection(selection.first(), corner)); player.sendMessage("Second corner selected. Use /oi liquid fill <id>."); }
            }
            case "list" -> player.sendMessage("Pools: " + String.join(", ", regions.keySet()));
            case "fill" -> {
                // Fill and clear share pending, changing and clearing, so a second operation would
                // overwrite the running one's state.
                if (pending != null) throw new IllegalArgumentException("A pool operation is already running");
                if (args.length != 3) throw new IllegalArgumentException("/oi liquid fill <liquid-id>");
                var liquid = content.data().liquids().get(args[2]); if (liquid == null) throw new IllegalArgumentException("Unknown liquid " + args[2]);
                var selection = selections.get(player.getUniqueId()); if (selection == null || selection.second() == null) throw new IllegalArgumentException("Select two corners first");
                var a = selection.first(); var b = selection.second(); var world = Bukkit.getWorld(a.world());
                int minX = Math.min(a.x(), b.x()), maxX = Math.max(a.x(), b.x()), minY = Math.min(a.y(), b.y()), maxY = Math.max(a.y(), b.y()), minZ = Math.min(a.z(), b.z()), maxZ = Math.max(a.z(), b.z());
                // Sizes are inclusive: corners at x=-3 and x=5 give dx=9. A 10x10x100 box (10000)
                // passes, while 10x10x101 is refused.
                long dx = (long) maxX - minX + 1, dy = (long) maxY - minY + 1, dz = (long) maxZ - minZ + 1;
                // Each side is bounded first so the product cannot overflow.
                if (dx > 10000 || dy > 10000 || dz > 10000 || dx * dy * dz > 10000) throw new IllegalArgumentException("Pools are limited to 10000 selected blocks per operation");
                if (world == null || minY < world.getMinHeight() || maxY >= world.getMaxHeight()) throw new IllegalArgumentException("Selection is outside the loaded world");
                var previous = new LinkedHashMap<String, String>();
                // Permissions and overlaps are checked for every cell before anything is written,
                // so a refusal leaves the world untouched.
                for (int x = minX; x <= maxX; x++) for (int y = minY; y <= maxY; y++) for (int z = minZ; z <= maxZ; z++) {
                    var block = world.getBlockAt(x, y, z); if (!plugin.canBuild(player, block.getLocation(), "openitems-liquids")) throw new IllegalArgumentException("Liquid editing is denied in part of this selection");
                    for (var region : regions.values()) if (region.contains(block)) throw new IllegalArgumentException("Selection overlaps pool " + region.id());
                    // Solid blocks are not recorded, so they are neither filled nor restored.
                    if (block.isEmpty() || block.isLiquid()) previous.put(x + "," + y + "," + z, block.getBlockData().getAsString());
                }
                if (previous.isEmpty()) throw new IllegalArgumentException("Selection contains no air or liquid to replace");
                // The ID is the liquid ID, a dash and the first eight characters of a random UUID;
                // the stored map is an immutable copy.
                var region = new Region(args[2] + "-" + UUID.randomUUID().toString().substring(0, 8), args[2], a.world(), minX, minY, minZ, maxX, maxY, maxZ, liquid.material(), Map.copyOf(previous));
                // The journal is saved before any block changes; if saving fails, the region is
                // removed again so memory matches the file.
                regions.put(region.id(), region); try { save(); } catch (Exception error) { regions.remove(region.id()); throw error; }
                changing = region; pending = previous.entrySet().iterator(); clearing = false; player.sendMessage("Filling pool " + region.id() + " in batches; solids are preserved.");
            }
            case "clear" -> {
                if (pending != null) throw new IllegalArgumentException("A pool operation is already running");
                // Without an ID, the first pool in journal order that contains the player's block
                // is chosen.
                Region region = args.length == 3 ? regions.get(args[2]) : regions.values().stream().filter(candidate -> candidate.contains(player.getLocation().getBlock())).findFirst().orElse(null);
                if (region == null) throw new IllegalArgumentException("Stand in the pool or specify its region ID");
                var world = Bukkit.getWorld(region.world()); if (world == null) throw new IllegalArgumentException("Load the pool's world first");
                // As when filling, every recorded block is checked before anything changes.
                for (var key : region.previous().keySet()) { if (!plugin.canBuild(player, block(world, key).getLocation(), "openitems-liquids")) throw new IllegalArgumentException("Liquid editing is denied in part of this pool"); }
                changing = region; pending = region.previous().entrySet().iterator(); clearing = true; player.sendMessage("Restoring recorded pool blocks in batches.");
            }
            default -> throw new IllegalArgumentException("/oi liquid corner | fill <id> | clear [region] | list");
        }
    }
    // Journal keys are "x,y,z", as fill records them.
    private static Block block(World world, String key) { var coordinates = key.split(","); return world.getBlockAt(Integer.parseInt(coordinates[0]), Integer.parseInt(coordinates[1]), Integer.parseInt(coordinates[2])); }
    private void tick() {
        if (pending != null) {
            // If the world is unloaded mid-operation, the remaining changes are dropped and the
            // region stays journaled.
            var world = Bukkit.getWorld(changing.world()); if (world == null) { pending = null; return; }
            // At 250 changes per tick, a 10000-block pool takes 40 ticks.
            for (int count = 0; count < 250 && pending.hasNext(); count++) {
                var entry = pending.next(); var block = block(world, entry.getKey());
                // A cell is restored only if it still holds the pool material, and filled only if
                // it is still air or liquid; false skips physics updates.
                if (clearing) { if (block.getType() == changing.material()) block.setBlockData(Bukkit.createBlockData(entry.getValue()), false); }
                else if (block.isEmpty() || block.isLiquid()) block.setType(changing.material(), false);
            }
            if (!pending.hasNext()) {
                // If saving the removal fails, the region is put back, now at the end of the
                // insertion order.
                if (clearing) { regions.remove(changing.id()); try { save(); } catch (Exception error) { regions.put(changing.id(), changing); plugin.getLogger().severe("Cannot save pool removal: " + error.getMessage()); } }
                pending = null; changing = null;
            }
        }
        if (++tick % 20 != 0) return;
        // Effects apply only when the block at the player's feet lies in the pool and holds its
        // material.
        for (var player : Bukkit.getOnlinePlayers()) for (var region : regions.values()) if (region.contains(player.getLocation().getBlock()) && player.getLocation().getBlock().getType() == region.material()) {
            // A pool whose liquid definition is no longer loaded has no effect.
            var liquid = content.data().liquids().get(region.definition()); if (liquid == null || player.hasPermission("openitems.liquid.bypass")) continue;
            if (liquid.damage() > 0 && player.getGameMode() != GameMode.CREATIVE && player.getGameMode() != GameMode.SPECTATOR) player.damage(liquid.damage());
            // A 40-tick effect refreshed every 20 ticks stays on while the player remains in the
            // pool.
            if (!liquid.effect().isBlank()) player.addPotionEffect(new PotionEffect(Registry.EFFECT.get(NamespacedKey.fromString(liquid.effect())), 40, liquid.amplifier()));
        }
    }
    /**
     * Only flow from inside a pool to outside it is cancelled; flow within or into a pool goes
     * ahead.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true) public void flow(BlockFromToEvent event) { for (var region : regions.values()) if (region.contains(event.getBlock()) && !region.contains(event.getToBlock())) { event.setCancelled(true); return; } }
}
