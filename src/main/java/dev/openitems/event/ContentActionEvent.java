/*
 * A cancellable Bukkit event that carries an action kind, the entity it concerns and a content id.
 * Listeners can read these and veto the action through the cancelled flag. Every instance shares
 * one static handler list, which both getHandlers and getHandlerList return.
 */
package dev.openitems.event;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class ContentActionEvent extends Event implements Cancellable {
    public enum Action { MODEL_BIND, VEHICLE_SPAWN, VEHICLE_MOUNT, EMOTE_START }

    /**
     * Bukkit finds listeners through the static getHandlerList, so this single shared list is the
     * registry for every instance of the event.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Action action;
    private final Entity entity;
    private final String contentId;
    /**
     * Starts false, so isCancelled reports false until a listener calls setCancelled(true).
     */
    private boolean cancelled;

    public ContentActionEvent(Action action, Entity entity, String contentId) {
        this.action = action;
        this.entity = entity;
        this.contentId = contentId;
    }

    public Action getAction() { return action; }
    public Entity getEntity() { return entity; }
    public String getContentId() { return contentId; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean value) { this.cancelled = value; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
