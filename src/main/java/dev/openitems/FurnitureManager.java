/*
 * Turns a right-click with a furniture item on top of a solid block into a linked group of
 * entities: an item display for the model, an Interaction hitbox that receives clicks, an optional
 * invisible marker armor stand used as a seat, and an optional light block. The display and hitbox
 * store each other's UUIDs, and the hitbox also records the owner, seat UUID, light level and
 * serialized storage contents, so later clicks can reach the whole group from the hitbox alone.
 * Plain right-clicks on a hitbox open its storage or seat the player, and sneaking right-clicks
 * pick it up. Storage menus are cached per hitbox UUID and written back to the hitbox whenever
 * they close, on pickup, and in closeAll.
 */
package dev.openitems;

import dev.openitems.event.FurniturePlaceEvent;
import dev.openitems.event.FurnitureRemoveEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.type.Light;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPlaceEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Places rotated item displays with interaction hitboxes and optional seats. */
final class FurnitureManager implements Listener {
    /**
     * Serves as the inventory holder, so close() can recognise a furniture menu by its holder type
     * and save it to root; root is not final because remove() reassigns it on every open.
     */
    private static final class Storage implements InventoryHolder {
        Interaction root;
        final Inventory inventory;

        Storage(Interaction root, int rows) {
            this.root = root;
            // Each row is nine slots, so 3 storage rows give a 27-slot menu.
            this.inventory = Bukkit.createInventory(this, rows * 9,
                    Component.text("Furniture storage"));
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }

    private final OpenItems plugin;
    private final NamespacedKey idKey;
    private final NamespacedKey ownerKey;
    private final NamespacedKey partnerKey;
    private final NamespacedKey seatKey;
    private final NamespacedKey storageKey;
    private final NamespacedKey lightKey;
    /**
     * Keyed by hitbox UUID. An entry is added the first time a menu opens and stays after the menu
     * closes; only pickup and closeAll remove entries.
     */
    private final Map<UUID, Storage> storages = new HashMap<>();

    FurnitureManager(OpenItems plugin) {
        this.plugin = plugin;
        // The id key marks the display, the hitbox and the seat. The owner key marks the display
        // and the hitbox, the partner key links those two, and the seat, storage and light keys
        // are set only on the hitbox.
        this.idKey = new NamespacedKey(plugin, "furniture_id");
        this.ownerKey = new NamespacedKey(plugin, "furniture_owner");
        this.partnerKey = new NamespacedKey(plugin, "furniture_partner");
        this.seatKey = new NamespacedKey(plugin, "furniture_seat");
        this.storageKey = new NamespacedKey(plugin, "furniture_storage");
        this.lightKey = new NamespacedKey(plugin, "furniture_light");
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void place(PlayerInteractEvent e) {
        // Bukkit fires this event once per hand, so checking for the main hand handles each click
        // once; clicks where another listener denied item use are left alone.
        if (e.getHand() != EquipmentSlot.HAND || e.getAction() != Action.RIGHT_CLICK_BLOCK
                || e.useItemInHand() == Event.Result.DENY) return;
        String id = plugin.items().identify(e.getItem());
        if (id == null) return;
        ItemRegistry.Definition item = plugin.items().get(id).orElse(null);
        if (item == null || item.furniture() == null) return;
        // The event is cancelled once the item is known to be furniture, so a refused placement
        // does not fall through to vanilla item or block use.
        e.setCancelled(true);
        Player player = e.getPlayer();
        // The main hand must still hold the same furniture item.
        if (!id.equals(plugin.items().identify(player.getInventory().getItemInMainHand()))) return;
        if (!player.hasPermission("openitems.furniture.place")) {
            player.sendMessage("You cannot place furniture.");
            return;
        }
        if (e.getBlockFace() != BlockFace.UP || !e.getClickedBlock().getType().isSolid()) {
            player.sendMessage("Place furniture on the top of a solid block.");
            return;
        }
        Block block = e.getClickedBlock().getRelative(BlockFace.UP);
        if (!block.isEmpty()) {
            player.sendMessage("This space is occupied.");
            return;
        }
        // Centres on the block: the air block at (10, 64, -3) gives (10.5, 64, -2.5).
        Location location = block.getLocation().add(0.5, 0, 0.5);
        if (!location.getWorld().getWorldBorder().isInside(location)) return;
        ItemRegistry.Furniture spec = item.furniture();
        if (location.getChunk().getEntities().length > 256) {
            player.sendMessage("This chunk has too many entities for more furniture.");
            return;
        }
        // The three sizes are half-extents around the centre, so width 1 and height 2 scan a 2 by
        // 4 by 2 box. Only tagged hitboxes count, so any existing furniture within that box blocks
        // placement.
        for (Entity nearby : location.getWorld().getNearbyEntities(location, spec.width(),
                spec.height(), spec.width())) {
            if (nearby instanceof Interaction && nearby.getPersistentDataContainer().has(idKey)) {
                player.sendMessage("Furniture is already nearby.");
                return;
            }
        }
        if (!plugin.canBuild(player, location, "openitems-furniture")) return;

        // The custom event fires before anything is spawned, so a cancel here leaves nothing to
        // undo.
        var request = new FurniturePlaceEvent(player, id, location);
        Bukkit.getPluginManager().callEvent(request);
        if (request.isCancelled()) return;
        // Snaps the player's facing to a quarter turn and reverses it so the model faces the
        // player: yaw 100 gives round(1.11)·90 + 180 = 270, and yaw -170 gives -180 + 180 = 0.
        float yaw = Math.round(player.getLocation().getYaw() / 90f) * 90f + 180f;
        location.setYaw(yaw);
        ItemDisplay visual = null;
        Interaction hitbox = null;
        ArmorStand seat = null;
        try {
            // The consumer runs before the entity joins the world, so spawn listeners already see
            // the id and owner tags.
            visual = location.getWorld().spawn(location, ItemDisplay.class, entity -> {
                entity.setItemStack(item.create(1));
                entity.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.FIXED);
                // The hitbox grows upward from the spawn point, so the model is raised by half the
                // height to sit in the middle of it; the scale is applied equally on all three
                // axes.
                entity.setTransformation(new Transformation(new Vector3f(0,
                        spec.height() / 2f, 0), new Quaternionf(), new Vector3f(spec.scale()),
                        new Quaternionf()));
                entity.setPersistent(true);
                entity.setInvulnerable(true);
                entity.getPersistentDataContainer().set(idKey, PersistentDataType.STRING, id);
                entity.getPersistentDataContainer().set(ownerKey, PersistentDataType.STRING,
                        player.getUniqueId().toString());
            });
            // A spawn that a listener cancelled comes back as an entity that is not valid.
            if (!visual.isValid()) {
                visual.remove();
                return;
            }
            // A vanilla placement event lets protection listeners veto the display as well. The
            // main hand is checked again because those listeners may have changed it.
            EntityPlaceEvent vanillaPlace = new EntityPlaceEvent(visual, player,
                    e.getClickedBlock(), e.getBlockFace(), EquipmentSlot.HAND);
            Bukkit.getPluginManager().callEvent(vanillaPlace);
            if (vanillaPlace.isCancelled()
                    || !id.equals(plugin.items().identify(player.getInventory().getItemInMainHand()))) {
                visual.remove();
                return;
            }
            hitbox = location.getWorld().spawn(location,
                    Interaction.class, entity -> {
                        entity.setInteractionWidth(spec.width());
                        entity.setInteractionHeight(spec.height());
                        entity.setResponsive(true);
                        entity.setPersistent(true);
                        entity.getPersistentDataContainer().set(idKey, PersistentDataType.STRING,
                                id);
                        entity.getPersistentDataContainer().set(ownerKey, PersistentDataType.STRING,
                                player.getUniqueId().toString());
                    });
            if (!hitbox.isValid()) {
                visual.remove();
                hitbox.remove();
                return;
            }
            // Links are written only after both entities exist; pickup finds the display through
            // the hitbox's link.
            visual.getPersistentDataContainer().set(partnerKey, PersistentDataType.STRING,
                    hitbox.getUniqueId().toString());
            hitbox.getPersistentDataContainer().set(partnerKey, PersistentDataType.STRING,
                    visual.getUniqueId().toString());
            // A negative seat height means no seat. The stand sits 0.3 below that height, so seat
            // height 0.5 puts it at y + 0.2. A cancelled seat spawn throws, so the catch below
            // removes the display and hitbox.
            if (spec.seatHeight() >= 0) {
                seat = location.getWorld().spawn(location.clone()
                        .add(0, spec.seatHeight() - 0.3, 0), ArmorStand.class, entity -> {
                            entity.setVisible(false);
                            entity.setGravity(false);
                            entity.setMarker(true);
                            entity.setSmall(true);
                            entity.setInvulnerable(true);
                            entity.setPersistent(true);
                            entity.getPersistentDataContainer().set(idKey,
                                    PersistentDataType.STRING, id);
                        });
                if (!seat.isValid()) throw new IllegalStateException("Seat spawn was cancelled");
                hitbox.getPersistentDataContainer().set(seatKey, PersistentDataType.STRING,
                        seat.getUniqueId().toString());
            }
            // The block is checked again because listeners run during the spawns. The light is set
            // without physics, and its level is recorded so clearLight later removes only a light
            // of that level.
            if (spec.light() > 0 && block.isEmpty()) {
                Light light = (Light) Bukkit.createBlockData(Material.LIGHT);
                light.setLevel(spec.light());
                block.setBlockData(light, false);
                hitbox.getPersistentDataContainer().set(lightKey, PersistentDataType.INTEGER,
                        spec.light());
            }
            // Creative players keep the item. Outside creative, a stack of 1 drops to 0 and the
            // slot is emptied.
            if (player.getGameMode() != GameMode.CREATIVE) {
                ItemStack held = player.getInventory().getItemInMainHand();
                held.setAmount(held.getAmount() - 1);
                player.getInventory().setItemInMainHand(held.getAmount() <= 0 ? null : held);
            }
        } catch (RuntimeException error) {
            if (visual != null) visual.remove();
            if (hitbox != null) {
                clearLight(hitbox);
                hitbox.remove();
            }
            if (seat != null) seat.remove();
            throw error;
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void remove(PlayerInteractEntityEvent e) {
        // Only main-hand clicks on hitboxes carrying the id tag are handled; other Interaction
        // entities pass through.
        if (e.getHand() != EquipmentSlot.HAND
                || !(e.getRightClicked() instanceof Interaction hitbox)
                || !hitbox.getPersistentDataContainer().has(idKey)) return;
        e.setCancelled(true);
        Player player = e.getPlayer();
        // When not sneaking, storage takes precedence: furniture with storage rows never seats the
        // player.
        if (!player.isSneaking()) {
            if (!player.hasPermission("openitems.furniture.use")) return;
            String itemId = hitbox.getPersistentDataContainer().get(idKey,
                    PersistentDataType.STRING);
            ItemRegistry.Definition definition = plugin.items().get(itemId).orElse(null);
            if (definition != null && definition.furniture() != null
                    && definition.furniture().storageRows() > 0) {
                String placer = hitbox.getPersistentDataContainer().get(ownerKey,
                        PersistentDataType.STRING);
                if (!player.getUniqueId().toString().equals(placer)
                        && !player.hasPermission("openitems.furniture.use-others")) {
                    player.sendMessage("This storage belongs to another player.");
                    return;
                }
                // The menu is built once per hitbox UUID, and saved contents are copied into it
                // slot by slot. If the item now has fewer rows than were saved (27 saved slots
                // against 2 rows, or 18 slots), the exception leaves the map unchanged. With more
                // rows, 18 saved slots fill the first 18 of 27.
                Storage menu = storages.computeIfAbsent(hitbox.getUniqueId(), ignored -> {
                    Storage created = new Storage(hitbox,
                            definition.furniture().storageRows());
                    byte[] data = hitbox.getPersistentDataContainer().get(storageKey,
                            PersistentDataType.BYTE_ARRAY);
                    if (data != null) {
                        ItemStack[] saved = ItemStack.deserializeItemsFromBytes(data);
                        if (saved.length > created.inventory.getSize()) {
                            throw new IllegalStateException("Storage rows shrank; restore the previous size before opening");
                        }
                        for (int i = 0; i < saved.length; i++) created.inventory.setItem(i, saved[i]);
                    }
                    return created;
                });
                // A reloaded chunk brings a new hitbox object, so the cached one is replaced and
                // later saves reach the entity that is loaded now.
                menu.root = hitbox;
                player.openInventory(menu.inventory);
                return;
            }
            String seatId = hitbox.getPersistentDataContainer().get(seatKey, PersistentDataType.STRING);
            // The player is seated only when the seat entity is loaded and has no rider; otherwise
            // they see the pickup hint.
            Entity seat = seatId == null ? null : Bukkit.getEntity(UUID.fromString(seatId));
            if (seat != null && seat.getPassengers().isEmpty()) {
                seat.addPassenger(player);
            } else {
                player.sendActionBar(Component.text("Sneak and right-click to pick up furniture."));
            }
            return;
        }
        // Sneaking starts pickup, which needs ownership or the remove-others permission.
        String placer = hitbox.getPersistentDataContainer().get(ownerKey, PersistentDataType.STRING);
        if (!player.getUniqueId().toString().equals(placer) && !player.hasPermission("openitems.furniture.remove-others")) {
            player.sendMessage("This furniture belongs to another player.");
            return;
        }
        if (!plugin.canBuild(player, hitbox.getLocation(), "openitems-furniture")) return;
        var request = new FurnitureRemoveEvent(player, hitbox);
        Bukkit.getPluginManager().callEvent(request);
        if (request.isCancelled()) return;
        String companion = hitbox.getPersistentDataContainer().get(partnerKey, PersistentDataType.STRING);
        Entity visual = companion == null ? null : Bukkit.getEntity(UUID.fromString(companion));
        // The stack is cloned before the display is removed, so the item returned is the one that
        // was shown.
        ItemStack drop = visual instanceof ItemDisplay display ? display.getItemStack().clone() : null;
        // An open menu is saved to the hitbox before the stored bytes are read, so items placed in
        // it just now are returned, and only once. The viewer list is copied because closing an
        // inventory changes it.
        Storage open = storages.remove(hitbox.getUniqueId());
        if (open != null) {
            saveStorage(open);
            for (HumanEntity viewer : new ArrayList<>(open.inventory.getViewers())) viewer.closeInventory();
        }
        byte[] stored = hitbox.getPersistentDataContainer().get(storageKey, PersistentDataType.BYTE_ARRAY);
        if (stored != null) {
            // Empty slots are skipped, and whatever does not fit in the player's inventory drops
            // at their feet.
            for (ItemStack stack : ItemStack.deserializeItemsFromBytes(stored)) {
                if (stack == null || stack.getType().isAir()) continue;
                player.getInventory().addItem(stack).values().forEach(
                        left -> player.getWorld().dropItemNaturally(player.getLocation(), left));
            }
        }
        String seatId = hitbox.getPersistentDataContainer().get(seatKey, PersistentDataType.STRING);
        Entity seat = seatId == null ? null : Bukkit.getEntity(UUID.fromString(seatId));
        // The light is cleared before the hitbox is removed because clearLight reads the hitbox's
        // record and position.
        if (seat != null) seat.remove();
        clearLight(hitbox);
        if (visual != null) visual.remove();
        hitbox.remove();
        // Creative players get no item back, and an air stack is never given.
        if (drop != null && !drop.getType().isAir() && player.getGameMode() != GameMode.CREATIVE)
            player.getInventory().addItem(drop).values().forEach(
                    leftover -> player.getWorld().dropItemNaturally(player.getLocation(), leftover));
    }

    /**
     * Removes the block at the hitbox only while it is still a light of the recorded level, so a
     * different block placed there since is kept.
     */
    private void clearLight(Interaction root) {
        Integer level = root.getPersistentDataContainer().get(lightKey, PersistentDataType.INTEGER);
        Block placed = root.getLocation().getBlock();
        if (level != null && placed.getBlockData() instanceof Light current && current.getLevel() == level) {
            placed.setType(Material.AIR, false);
        }
    }

    /**
     * Nothing is written when the hitbox is no longer valid, for example when it was unloaded or
     * removed; the full contents array, empty slots included, replaces the earlier bytes.
     */
    private void saveStorage(Storage storage) {
        if (storage.root.isValid()) {
            storage.root.getPersistentDataContainer().set(storageKey, PersistentDataType.BYTE_ARRAY,
                    ItemStack.serializeItemsAsBytes(storage.inventory.getContents()));
        }
    }

    @EventHandler
    public void close(InventoryCloseEvent e) {
        // Saves on every close, but the menu stays cached, so the next open reuses the same
        // inventory.
        if (e.getInventory().getHolder() instanceof Storage storage) saveStorage(storage);
    }

    /** Saves every cached storage and closes its viewers. */
    void closeAll() {
        // Closing viewers fires close() and saves a second time. The map is cleared only after the
        // loop, so iteration is not disturbed.
        for (Storage storage : storages.values()) {
            saveStorage(storage);
            for (HumanEntity viewer : new ArrayList<>(storage.inventory.getViewers())) {
                viewer.closeInventory();
            }
        }
        storages.clear();
    }

    // Furniture entities never take damage.
    @EventHandler(priority = EventPriority.HIGHEST)
    public void damage(EntityDamageEvent e) {
        // The display, hitbox and seat all carry the id tag, so this one check covers every part
        // of the furniture and leaves other entities untouched.
        if (e.getEntity().getPersistentDataContainer().has(idKey)) e.setCancelled(true);
    }
}
