/*
 * Tracks cooldown deadlines per player and item as clock readings scaled to nanoseconds. start
 * stores a deadline, remainingMillis reports the time left, and cleanup drops expired entries and
 * then any player maps left empty.
 */
package dev.openitems;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.LongSupplier;

/** Monotonic per-player, per-item cooldown state. */
final class Cooldowns {
    private final Map<UUID, Map<String, Long>> deadlines = new HashMap<>();
    private final LongSupplier clock;

    Cooldowns() {
        this(System::nanoTime);
    }

    Cooldowns(LongSupplier clock) {
        this.clock = clock;
    }

    long remainingMillis(UUID player, String item) {
        long now = clock.getAsLong();
        long remaining = deadlines.getOrDefault(player, Map.of()).getOrDefault(item, now) - now;
        // Rounds up, so 1 ns left reports 1 ms. An absent entry defaults to now and gives 0.
        return remaining <= 0 ? 0 : (remaining + 999_999) / 1_000_000;
    }

    void start(UUID player, String item, double seconds) {
        if (!Double.isFinite(seconds) || seconds < 0 || seconds > 86_400) throw new IllegalArgumentException("Invalid cooldown");
        if (seconds == 0) return;
        deadlines.computeIfAbsent(player, ignored -> new HashMap<>())
            .put(item, clock.getAsLong() + (long) (seconds * 1_000_000_000D));
    }

    void cleanup() {
        long now = clock.getAsLong();
        // Compares by subtraction, so expiry stays correct if nanoTime readings wrap around.
        deadlines.values().forEach(items -> items.values().removeIf(deadline -> deadline - now <= 0));
        deadlines.values().removeIf(Map::isEmpty);
    }

    int trackedPlayers() {
        return deadlines.size();
    }
}
