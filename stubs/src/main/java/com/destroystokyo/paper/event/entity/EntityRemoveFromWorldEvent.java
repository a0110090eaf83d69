// Stand-in for the Paper API: an entity is removed from a world.
package com.destroystokyo.paper.event.entity;

import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.event.HandlerList;
import org.bukkit.event.entity.EntityEvent;

public class EntityRemoveFromWorldEvent extends EntityEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    /**
     * The world is kept but has no getter here, unlike Paper's event, which returns it from
     * getWorld, so code built on this stub cannot read it.
     */
    private final World world;

    public EntityRemoveFromWorldEvent(Entity entity, World world) {
        super(entity);
        this.world = world;
    }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
