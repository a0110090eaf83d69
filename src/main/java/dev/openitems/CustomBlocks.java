/*
 * Lets players place registry items whose definition has a block part. The target spot becomes a
 * barrier, an item display entity shows the item, and a JSON record in the chunk's persistent data
 * maps the block's coordinates to the item id and the display's UUID. Breaking is simulated by a
 * timer that runs every tick and advances each player's progress while they keep aiming at the
 * block with a fitting tool. When progress completes, it erases the display, the record and the
 * barrier, then drops the item. Other handlers keep explosions, fluids and pistons away from
 * recorded blocks, and chunk loads reconcile the records with the world.
 */
package dev.openitems;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDamageAbortEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.BoundingBox;

/** Placed custom blocks, backed by a barrier and shown through an item display. */
final class CustomBlocks implements Listener {
    /**
     * Persisted form of one placed block: the registry id and the UUID of the display entity that
     * renders it.
     */
    private record Stored(String id, UUID display) {}
    /**
     * Mining progress of one player, with elapsed counted in server ticks.
     */
    private record Mining(Block block, int elapsed) {}

    private final OpenItems plugin;
    private final NamespacedKey blocksKey;
    /**
     * Keyed by player UUID, so each player mines at most one block at a time.
     */
    private final Map<UUID, Mining> mining = new HashMap<>();
    /**
     * Set only while remove fires its own BlockBreakEvent, so nativeBreak lets that event pass
     * through.
     */
    private boolean syntheticBreak;

    CustomBlocks(OpenItems plugin) {
        this.plugin = plugin;
        this.blocksKey = new NamespacedKey(plugin, "blocks");
        // Runs tick once per server tick, starting on the next tick.
        Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 1, 1);
    }

    /**
     * Absolute block coordinates, for example "10,64,-3", used as the record key within a chunk.
     */
    private String key(Block block) {
        return block.getX() + "," + block.getY() + "," + block.getZ();
    }

    /**
     * The chunk stores one JSON object under blocksKey that maps coordinate keys to {id, display}.
     * When the chunk has no data, this returns an empty object.
     */
    private JsonObject records(Chunk chunk) {
        String raw = chunk.getPersistentDataContainer().get(blocksKey, PersistentDataType.STRING);
        return raw == null ? new JsonObject() : JsonParser.parseString(raw).getAsJsonObject();
    }

    private Stored stored(Block block) {
        JsonObject all = records(block.getChunk());
        JsonElement value = all.get(key(block));
        if (value == null) return null;
        JsonObject item = value.getAsJsonObject();
        return new Stored(item.get("id").getAsString(), UUID.fromString(item.get("display").getAsString()));
    }

    /**
     * Reads the chunk's records, writes back the changed object, and deletes the key entirely when
     * no records remain.
     */
    private void save(Block block, Stored stored) {
        JsonObject all = records(block.getChunk());
        if (stored == null) all.remove(key(block));
        else {
            JsonObject item = new JsonObject();
            item.addProperty("id", stored.id());
            item.addProperty("display", stored.display().toString());
            all.add(key(block), item);
        }
        if (all.isEmpty()) block.getChunk().getPersistentDataContainer().remove(blocksKey);
        else block.getChunk().getPersistentDataContainer().set(blocksKey, PersistentDataType.STRING, all.toString());
    }

    private ItemDisplay render(Block block, ItemRegistry.Definition definition) {
        return block.getWorld().spawn(block.getLocation().add(.5, .5, .5), ItemDisplay.class, display -> {
            display.setItemStack(definition.create(1));
            display.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.NONE);
            display.setPersistent(true);
            display.setInvulnerable(true);
            // Tags the display with the block's coordinate key under "custom_block".
            display.getPersistentDataContainer().set(new NamespacedKey(plugin, "custom_block"), PersistentDataType.STRING, key(block));
        });
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void place(PlayerInteractEvent event) {
        // Handles only main-hand right-clicks on a block whose item use is not denied.
        if (event.getHand() != EquipmentSlot.HAND || event.useItemInHand() == Event.Result.DENY
            || event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        String id = plugin.items().identify(event.getItem());
        ItemRegistry.Definition definition = id == null ? null : plugin.items().get(id).orElse(null);
        if (definition == null || definition.block() == null) return;
        // Cancels the event before the permission and build checks, so the item's normal use is
        // suppressed even when placement is then refused.
        event.setCancelled(true);
        Player player = event.getPlayer();
        if (!player.hasPermission("openitems.blocks.place")) return;
        // The new block goes on the face that was clicked.
        Block target = event.getClickedBlock().getRelative(event.getBlockFace());
        // Rejects the spot if building there is not allowed, the block is not empty, it lies
        // outside the world border, or its unit cube overlaps the player's bounding box.
        if (!plugin.canBuild(player, target.getLocation(), "openitems-blocks")
            || !target.isEmpty() || !target.getWorld().getWorldBorder().isInside(target.getLocation())
            || new BoundingBox(target.getX(), target.getY(), target.getZ(),
                target.getX() + 1, target.getY() + 1, target.getZ() + 1).overlaps(player.getBoundingBox())) return;
        // Snapshot used to restore the spot on every failure path.
        BlockState previous = target.getState();
        ItemDisplay display = null;
        try {
            // The barrier is set without physics before the event fires, so listeners see the
            // block already placed.
            target.setType(Material.BARRIER, false);
            // Lets other plugins veto the placement the same way they would a normal one.
            BlockPlaceEvent placed = new BlockPlaceEvent(target, previous, event.getClickedBlock(), event.getItem(), player, true, EquipmentSlot.HAND);
            Bukkit.getPluginManager().callEvent(placed);
            // Reverts if the event was cancelled, building was denied, or the main hand no longer
            // holds an item identifying as this id.
            if (placed.isCancelled() || !placed.canBuild()
                || !id.equals(plugin.items().identify(player.getInventory().getItemInMainHand()))) {
                previous.update(true, false);
                return;
            }
            display = render(target, definition);
            if (!display.isValid()) {
                display.remove();
                previous.update(true, false);
                return;
            }
            // The record is written only after the display entity has spawned and is valid.
            save(target, new Stored(id, display.getUniqueId()));
            if (player.getGameMode() != GameMode.CREATIVE) {
                ItemStack held = player.getInventory().getItemInMainHand();
                held.setAmount(held.getAmount() - 1);
                // An empty stack is replaced with nothing rather than a zero-amount item.
                player.getInventory().setItemInMainHand(held.getAmount() <= 0 ? null : held);
            }
        } catch (RuntimeException exception) {
            if (display != null) display.remove();
            save(target, null);
            previous.update(true, false);
            throw exception;
        }
    }

    /**
     * Any damage to a recorded block is cancelled and turned into simulated mining.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void start(BlockDamageEvent event) {
        if (stored(event.getBlock()) == null) return;
        event.setCancelled(true);
        begin(event.getPlayer(), event.getBlock());
    }

    /**
     * Left-clicks also start mining. begin keeps the existing progress when the same block is hit
     * again, so firing alongside start is harmless.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void click(PlayerInteractEvent event) {
        if (event.getAction() != Action.LEFT_CLICK_BLOCK || event.useInteractedBlock() == Event.Result.DENY
            || stored(event.getClickedBlock()) == null) return;
        event.setCancelled(true);
        begin(event.getPlayer(), event.getClickedBlock());
    }

    private void begin(Player player, Block block) {
        if (!player.hasPermission("openitems.blocks.break")) return;
        // Creative players remove the block at once, with no tool check.
        if (player.getGameMode() == GameMode.CREATIVE) {
            remove(player, block);
            return;
        }
        Stored stored = stored(block);
        if (stored == null) return;
        ItemRegistry.Definition definition = plugin.items().get(stored.id()).orElse(null);
        // Blocks whose id no longer resolves to a block definition cannot be mined.
        if (definition == null || definition.block() == null) {
            player.sendMessage("Restore the block definition before mining it.");
            return;
        }
        String tool = definition.block().tool();
        // A tool name matches as a material-name suffix. For example, "pickaxe" accepts
        // DIAMOND_PICKAXE, while "any" accepts any held item.
        if (!tool.equals("any") && !player.getInventory().getItemInMainHand().getType().name().endsWith("_" + tool.toUpperCase(Locale.ROOT))) {
            player.sendActionBar(Component.text("Requires a " + tool));
            return;
        }
        Mining current = mining.get(player.getUniqueId());
        // Progress restarts at 0 only when the player starts on a different block.
        if (current == null || !current.block().equals(block)) mining.put(player.getUniqueId(), new Mining(block, 0));
    }

    private void tick() {
        // Iterates over a copy of the keys because stop removes entries during the loop.
        for (UUID id : new ArrayList<>(mining.keySet())) {
            Mining current = mining.get(id);
            Player player = Bukkit.getPlayer(id);
            // Stops when the player is gone, the chunk is unloaded, or the player's exact target
            // within 6 blocks is not this block.
            if (player == null || !player.isOnline() || !current.block().getChunk().isLoaded()
                || !current.block().equals(player.getTargetBlockExact(6))) {
                stop(id);
                continue;
            }
            Stored stored = stored(current.block());
            ItemRegistry.Definition definition = stored == null ? null : plugin.items().get(stored.id()).orElse(null);
            if (definition == null || definition.block() == null) {
                stop(id);
                continue;
            }
            String tool = definition.block().tool();
            // Permission and tool are checked again every tick, so switching tools mid-way cancels
            // the progress.
            if (!player.hasPermission("openitems.blocks.break") || !(tool.equals("any")
                || player.getInventory().getItemInMainHand().getType().name().endsWith("_" + tool.toUpperCase(Locale.ROOT)))) {
                stop(id);
                continue;
            }
            int elapsed = current.elapsed() + 1;
            // Crack progress is elapsed divided by breakTicks, capped at 1. For example, with
            // breakTicks 20, tick 5 shows 0.25.
            player.sendBlockDamage(current.block().getLocation(), Math.min(1, (float) elapsed / definition.block().breakTicks()));
            // The entry is removed before remove runs, so a cancelled break leaves no stale
            // progress behind.
            if (elapsed >= definition.block().breakTicks()) {
                stop(id);
                remove(player, current.block());
            } else mining.put(id, new Mining(current.block(), elapsed));
        }
    }

    private void stop(UUID id) {
        Mining current = mining.remove(id);
        Player player = Bukkit.getPlayer(id);
        // Damage 0 clears the crack overlay on the player's client.
        if (current != null && player != null) player.sendBlockDamage(current.block().getLocation(), 0);
    }

    private void remove(Player player, Block block) {
        Stored stored = stored(block);
        // Does nothing if the block has no record or building there is not allowed.
        if (stored == null || !plugin.canBuild(player, block.getLocation(), "openitems-blocks")) return;
        BlockBreakEvent event = new BlockBreakEvent(block, player);
        // The flag keeps nativeBreak from cancelling this event and calling remove again.
        syntheticBreak = true;
        try { Bukkit.getPluginManager().callEvent(event); } finally { syntheticBreak = false; }
        if (event.isCancelled()) return;
        erase(block, stored);
        // Outside creative mode, the held item takes 1 damage and one item drops at the block's
        // centre, but only if its definition still exists.
        if (player.getGameMode() != GameMode.CREATIVE) {
            player.damageItemStack(EquipmentSlot.HAND, 1);
            plugin.items().get(stored.id()).ifPresent(item -> block.getWorld().dropItemNaturally(block.getLocation().add(.5,.5,.5), item.create(1)));
        }
    }

    /**
     * Removes the display if it is loaded, deletes the record, and clears the barrier without
     * physics.
     */
    private void erase(Block block, Stored stored) {
        Entity display = Bukkit.getEntity(stored.display());
        if (display != null) display.remove();
        save(block, null);
        block.setType(Material.AIR, false);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void nativeBreak(BlockBreakEvent event) {
        // Lets the event fired by remove reach other listeners untouched.
        if (syntheticBreak) return;
        Stored stored = stored(event.getBlock());
        if (stored == null) return;
        // Replaces the normal break of the barrier with remove, which fires its own event and
        // cleans up the display and the record.
        event.setCancelled(true);
        remove(event.getPlayer(), event.getBlock());
    }

    /**
     * Aborting the dig or leaving the server discards progress and clears the overlay.
     */
    @EventHandler public void abort(BlockDamageAbortEvent event) { stop(event.getPlayer().getUniqueId()); }
    @EventHandler public void quit(PlayerQuitEvent event) { stop(event.getPlayer().getUniqueId()); }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void explode(EntityExplodeEvent event) {
        // Recorded blocks are left out of the explosion, so their barrier and display survive.
        event.blockList().removeIf(block -> stored(block) != null);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void explode(BlockExplodeEvent event) {
        event.blockList().removeIf(block -> stored(block) != null);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void flow(BlockFromToEvent event) {
        // Fluid flowing into a recorded block is cancelled.
        if (stored(event.getToBlock()) != null) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void piston(BlockPistonExtendEvent event) {
        // Any piston move that includes a recorded block is cancelled as a whole.
        if (event.getBlocks().stream().anyMatch(block -> stored(block) != null)) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void piston(BlockPistonRetractEvent event) {
        if (event.getBlocks().stream().anyMatch(block -> stored(block) != null)) event.setCancelled(true);
    }

    @EventHandler
    public void chunk(ChunkLoadEvent event) {
        // The check runs two ticks after the load and is skipped if the chunk has unloaded by
        // then.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!event.getChunk().isLoaded()) return;
            for (Map.Entry<String, JsonElement> saved : records(event.getChunk()).entrySet()) {
                String[] part = saved.getKey().split(",");
                Block block = event.getWorld().getBlockAt(Integer.parseInt(part[0]), Integer.parseInt(part[1]), Integer.parseInt(part[2]));
                Stored stored = stored(block);
                // A record whose block is no longer a barrier is stale, so its display and record
                // are deleted.
                if (block.getType() != Material.BARRIER) {
                    Entity display = Bukkit.getEntity(stored.display());
                    if (display != null) display.remove();
                    save(block, null);
                } else if (Bukkit.getEntity(stored.display()) == null) {
                    plugin.items().get(stored.id()).ifPresent(item -> { if (item.block() != null) save(block, new Stored(stored.id(), render(block, item).getUniqueId())); });
                }
            }
        }, 2L);
    }
}
