// Stand-in for the Geyser event library: subscriptions kept per owner, fired by event type.
package org.geysermc.event.bus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class OwnedEventBus {
    private record Subscription(Object owner, Class<?> type, Consumer<Object> handler) {}
    private final List<Subscription> subscriptions = new CopyOnWriteArrayList<>();

    @SuppressWarnings("unchecked")
    public <T> void subscribe(Object owner, Class<T> type, Consumer<T> handler) { subscriptions.add(new Subscription(owner, type, (Consumer<Object>) handler)); }

    public void unregisterAll(Object owner) { subscriptions.removeIf(subscription -> subscription.owner() == owner); }

    /** Calls every handler subscribed to the event's type or a supertype of it. */
    public void fire(Object event) {
        for (var subscription : subscriptions) if (subscription.type().isInstance(event)) subscription.handler().accept(event);
    }
}
