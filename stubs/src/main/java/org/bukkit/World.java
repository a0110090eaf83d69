// Stand-in for the Paper API: the one world; blocks, chunks and entities kept in memory.
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import com.destroystokyo.paper.event.entity.EntityAddToWorldEvent;
import com.destroystokyo.paper.event.entity.EntityRemoveFromWorldEvent;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.LivingEntity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public final class World {
    private record Position(int x, int y, int z) {}

    private final String name;
    /** Kept across restarts, as the real world keeps it in its folder. */
    private final UUID uid;
    private final Map<Position, BlockData> blocks = new HashMap<>();
    private final Map<Long, Chunk> chunks = new HashMap<>();
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();
    private final WorldBorder border = new WorldBorder();

    public World(String name) { this.name = name; uid = UUID.nameUUIDFromBytes(("world:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8)); }

    public String getName() { return name; }
    public UUID getUID() { return uid; }
    public int getMinHeight() { return -64; }
    public int getMaxHeight() { return 320; }
    public WorldBorder getWorldBorder() { return border; }

    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }
    public Block getBlockAt(Location location) { return getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ()); }

    /** Host side: the stored data of a block; stone at y 64 and below, air above, unless set. */
    public BlockData blockData(int x, int y, int z) {
        BlockData data = blocks.get(new Position(x, y, z));
        if (data != null) return data;
        return (y <= 64 ? Material.STONE : Material.AIR).createBlockData();
    }

    /** Host side: stores a block's data. */
    public void setBlockData(int x, int y, int z, BlockData data) { blocks.put(new Position(x, y, z), data); }

    public Chunk getChunkAt(int x, int z) {
        return chunks.computeIfAbsent(((long) x << 32) | (z & 0xFFFFFFFFL), key -> new Chunk(this, x, z));
    }

    public List<Entity> getEntities() { return new ArrayList<>(entities.values()); }

    public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> type) {
        return entities.values().stream().filter(type::isInstance).map(type::cast).toList();
    }

    public Collection<Entity> getNearbyEntities(Location center, double x, double y, double z) {
        return entities.values().stream().filter(entity -> {
            Location at = entity.getLocation();
            // Tests each entity's position point against the box; Paper tests entity bounding
            // boxes, so it can also return entities whose position lies just outside.
            return Math.abs(at.getX() - center.getX()) <= x && Math.abs(at.getY() - center.getY()) <= y
                && Math.abs(at.getZ() - center.getZ()) <= z;
        }).toList();
    }

    /** Host side: the entity with this id, or null. */
    public Entity entity(UUID id) { return entities.get(id); }

    /** Creates the entity, lets the consumer set it up, then adds it to the world. */
    public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> setup) {
        Location at = location.clone();
        at.setWorld(this);
        Entity created;
        // Only armor stands, item displays and interactions can be spawned here; any other class
        // throws, where Paper spawns every spawnable type.
        if (type == ArmorStand.class) created = new ArmorStand(at);
        else if (type == ItemDisplay.class) created = new ItemDisplay(at);
        else if (type == Interaction.class) created = new Interaction(at);
        else throw new IllegalArgumentException("Cannot spawn " + type.getSimpleName());
        T entity = type.cast(created);
        if (setup != null) setup.accept(entity);
        addEntity(entity);
        return entity;
    }

    public Entity spawnEntity(Location location, EntityType type) {
        if (type.getEntityClass() != LivingEntity.class) return spawn(location, type.getEntityClass(), null);
        Location at = location.clone();
        at.setWorld(this);
        LivingEntity entity = new LivingEntity(type, at);
        addEntity(entity);
        return entity;
    }

    public Item dropItemNaturally(Location location, ItemStack stack) {
        Location at = location.clone();
        at.setWorld(this);
        // The item sits exactly at the given spot here; Paper offsets a natural drop randomly.
        Item item = new Item(at, stack);
        addEntity(item);
        return item;
    }

    /** Host side: puts an entity (e.g. a joining player) into the world. */
    public void addEntity(Entity entity) {
        entities.put(entity.getUniqueId(), entity);
        entity.setValid(true);
        Bukkit.getPluginManager().callEvent(new EntityAddToWorldEvent(entity, this));
    }

    /** Host side: takes an entity out of the world (remove(), a player quitting). */
    public void removeEntity(Entity entity) {
        if (entities.remove(entity.getUniqueId()) == null) return;
        entity.setValid(false);
        Bukkit.getPluginManager().callEvent(new EntityRemoveFromWorldEvent(entity, this));
    }

    /** Walks the ray in small steps and returns the first block that stops it. */
    public RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance,
                                         FluidCollisionMode fluids, boolean ignorePassableBlocks) {
        Vector step = direction.clone().normalize().multiply(0.05);
        double x = start.getX(), y = start.getY(), z = start.getZ();
        Block previous = null;
        for (double travelled = 0; travelled <= maxDistance; travelled += 0.05) {
            Block block = getBlockAt((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
            if (!block.equals(previous)) {
                // Any liquid stops the ray unless fluids is NEVER, so SOURCE_ONLY acts like ALWAYS
                // here; Paper stops only at source blocks in that mode.
                boolean stops = block.isLiquid() ? fluids != FluidCollisionMode.NEVER
                    : !block.isEmpty() && (!block.isPassable() || !ignorePassableBlocks);
                // The hit point is the 0.05-step sample inside the block, not the exact surface
                // point Paper reports.
                if (stops) return new RayTraceResult(new Vector(x, y, z), block, face(previous, block), null);
                previous = block;
            }
            x += step.getX(); y += step.getY(); z += step.getZ();
        }
        return null;
    }

    private static BlockFace face(Block from, Block hit) {
        if (from == null) return null;
        for (BlockFace face : BlockFace.values())
            if (hit.getRelative(face).equals(from)) return face;
        return null;
    }

    @Override public String toString() { return name; }
}
