/*
 * A non-cancellable Bukkit event that reports a content reload with its item ids, model ids and a
 * pack hash.
 */
package dev.openitems.event;

import java.util.Set;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class ContentReloadEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    private final Set<String> items;
    private final Set<String> models;
    private final String packHash;

    public ContentReloadEvent(Set<String> items, Set<String> models, String packHash) {
        // Set.copyOf makes unmodifiable copies, so later changes to the caller's sets do not show
        // through. It throws NullPointerException for a null set or element, and duplicates
        // collapse.
        this.items = Set.copyOf(items);
        this.models = Set.copyOf(models);
        this.packHash = packHash;
    }

    public Set<String> getItemIds() { return items; }
    public Set<String> getModelIds() { return models; }
    public String getPackHash() { return packHash; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
