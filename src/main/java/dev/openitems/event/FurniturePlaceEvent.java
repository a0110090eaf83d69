package dev.openitems.event;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired before a player places furniture. Cancelling it stops the placement.
 */
public final class FurniturePlaceEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final String furnitureId;
    private final Location location;
    private boolean cancelled;

    public FurniturePlaceEvent(Player player, String furnitureId, Location location) {
        this.player = player;
        this.furnitureId = furnitureId;
        this.location = location;
    }

    public Player getPlayer() { return player; }
    public String getFurnitureId() { return furnitureId; }
    public Location getLocation() { return location.clone(); }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean value) { this.cancelled = value; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
