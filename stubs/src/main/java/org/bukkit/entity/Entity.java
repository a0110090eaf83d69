// Stand-in for the Paper API: an entity with position, riders, persistent data and tags.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import io.papermc.paper.entity.TeleportFlag;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.BoundingBox;

/**
 * Keeps position, riders, tags and persistent data in plain fields, and keeps riding two-way: each
 * rider's vehicle field matches the vehicle's passenger list.
 */
public class Entity {
    private final EntityType type;
    private final UUID uuid;
    private Location location;
    private final List<Entity> passengers = new ArrayList<>();
    private Entity vehicle;
    private final PersistentDataContainer data = new PersistentDataContainer();
    private final Set<String> tags = new HashSet<>();
    private boolean valid, removed;
    private Component customName;
    private boolean customNameVisible, persistent = true, invulnerable, silent, gravity = true, visibleByDefault = true;

    public Entity(EntityType type, Location location) { this(type, UUID.randomUUID(), location); }

    public Entity(EntityType type, UUID uuid, Location location) {
        this.type = type; this.uuid = uuid; this.location = location.clone();
    }

    public EntityType getType() { return type; }
    public UUID getUniqueId() { return uuid; }
    public Location getLocation() { return location.clone(); }
    public World getWorld() { return location.getWorld(); }

    /** Moves the entity; one that carries riders moves, with them, only when they are retained. */
    public boolean teleport(Location to, TeleportFlag... flags) {
        if (removed || !passengers.isEmpty() && !List.of(flags).contains(TeleportFlag.EntityState.RETAIN_PASSENGERS)) return false;
        location = to.clone();
        for (Entity passenger : passengers) {
            Location seat = passenger.location.clone();
            seat.setWorld(to.getWorld()); seat.setX(to.getX()); seat.setY(to.getY()); seat.setZ(to.getZ());
            passenger.teleport(seat, flags);
        }
        return true;
    }

    public List<Entity> getPassengers() { return List.copyOf(passengers); }

    public boolean addPassenger(Entity passenger) {
        if (passenger == this || passengers.contains(passenger)) return false;
        if (passenger.vehicle != null) passenger.vehicle.removePassenger(passenger);
        passengers.add(passenger);
        passenger.vehicle = this;
        Location seat = passenger.location.clone();
        // A rider is put at the vehicle's exact coordinates and keeps its own yaw and pitch,
        // unlike Paper, where a rider sits at a ride offset above its vehicle.
        seat.setWorld(location.getWorld()); seat.setX(location.getX()); seat.setY(location.getY()); seat.setZ(location.getZ());
        passenger.location = seat;
        return true;
    }

    public boolean removePassenger(Entity passenger) {
        if (!passengers.remove(passenger)) return false;
        passenger.vehicle = null;
        return true;
    }

    public boolean eject() {
        if (passengers.isEmpty()) return false;
        for (Entity passenger : new ArrayList<>(passengers)) removePassenger(passenger);
        return true;
    }

    public Entity getVehicle() { return vehicle; }
    public boolean isInsideVehicle() { return vehicle != null; }
    public boolean leaveVehicle() { return vehicle != null && vehicle.removePassenger(this); }

    public PersistentDataContainer getPersistentDataContainer() { return data; }
    public Set<String> getScoreboardTags() { return tags; }
    public boolean addScoreboardTag(String tag) { return tags.add(tag); }

    public void remove() {
        removed = true;
        eject();
        leaveVehicle();
        if (getWorld() != null) getWorld().removeEntity(this);
        valid = false;
    }

    public boolean isValid() { return valid && !removed && !isDead(); }
    public boolean isDead() { return removed; }

    /** Host side: set when the world adds or takes out this entity. */
    public void setValid(boolean valid) { this.valid = valid; }

    public Component customName() { return customName; }
    public void customName(Component name) { customName = name; }
    public void setCustomNameVisible(boolean visible) { customNameVisible = visible; }
    /**
     * These flags are only stored and nothing here reads them, unlike Paper, where they change
     * falling, damage, sound and saving.
     */
    public void setPersistent(boolean persistent) { this.persistent = persistent; }
    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
    public void setSilent(boolean silent) { this.silent = silent; }
    public void setGravity(boolean gravity) { this.gravity = gravity; }
    public boolean isVisibleByDefault() { return visibleByDefault; }
    public void setVisibleByDefault(boolean visible) { visibleByDefault = visible; }

    /** Width and height of the box; subclasses size it by their type. */
    protected double[] size() { return new double[] {0.6, 1.8}; }

    public BoundingBox getBoundingBox() {
        double[] size = size();
        double half = size[0] / 2;
        return new BoundingBox(location.getX() - half, location.getY(), location.getZ() - half,
            location.getX() + half, location.getY() + size[1], location.getZ() + half);
    }

    @Override public String toString() {
        return type.name().toLowerCase(Locale.ROOT) + " " + uuid + " at " + location;
    }
}
