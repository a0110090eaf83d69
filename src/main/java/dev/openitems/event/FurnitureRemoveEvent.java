package dev.openitems.event;

import org.bukkit.entity.Interaction;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired before a player picks up furniture; the hitbox is the furniture's interaction entity.
 * Cancelling it leaves the furniture in place.
 */
public final class FurnitureRemoveEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final Interaction hitbox;
    private boolean cancelled;

    public FurnitureRemoveEvent(Player player, Interaction hitbox) {
        this.player = player;
        this.hitbox = hitbox;
    }

    public Player getPlayer() { return player; }
    public Interaction getHitbox() { return hitbox; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean value) { this.cancelled = value; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
