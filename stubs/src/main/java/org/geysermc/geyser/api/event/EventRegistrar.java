// Stand-in for the Geyser API: the owner under which event handlers are subscribed.
package org.geysermc.geyser.api.event;

public final class EventRegistrar {
    private final Object owner;

    private EventRegistrar(Object owner) { this.owner = owner; }

    public static EventRegistrar of(Object owner) { return new EventRegistrar(owner); }

}
