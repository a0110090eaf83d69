/*
 * Drives Cooldowns with a hand-set nanosecond clock that starts half a second before
 * Long.MAX_VALUE, so every deadline lands past the overflow. The tests show that remaining time
 * and cleanup still end exactly at each deadline.
 */
package dev.openitems;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class CooldownsTest {
    private final long[] now = {Long.MAX_VALUE - 500_000_000L};
    private final Cooldowns cooldowns = new Cooldowns(() -> now[0]);
    private final UUID alex = UUID.randomUUID(), sam = UUID.randomUUID();

    @Test void remainingRoundsUpPerPlayerAndItemAndEndsAtTheDeadlineAcrossClockWrap() {
        cooldowns.start(alex, "wand", 1.5); // the deadline passes Long.MAX_VALUE
        assertEquals(1500, cooldowns.remainingMillis(alex, "wand"));
        assertEquals(0, cooldowns.remainingMillis(alex, "candy"));
        assertEquals(0, cooldowns.remainingMillis(sam, "wand"));
        // 1.5 s is 1_500_000_000 ns. One nanosecond short of that still reports 1 ms because the
        // remaining time rounds up, and the next nanosecond reaches zero.
        now[0] += 1_499_999_999L;
        assertEquals(1, cooldowns.remainingMillis(alex, "wand"));
        now[0]++;
        assertEquals(0, cooldowns.remainingMillis(alex, "wand"));
    }

    @Test void zeroStartsNothingBadSecondsAreRefusedAndCleanupDropsOnlyExpired() {
        cooldowns.start(sam, "candy", 0);
        // A zero-second cooldown is not stored, so no player is tracked.
        assertEquals(0, cooldowns.trackedPlayers());
        // Negative, longer than 86,400 s, NaN and infinite durations are all refused.
        for (double bad : new double[] {-0.5, 86_400.5, Double.NaN, Double.POSITIVE_INFINITY})
            assertThrows(IllegalArgumentException.class, () -> cooldowns.start(alex, "wand", bad));
        cooldowns.start(alex, "wand", 1); cooldowns.start(sam, "wand", 3); // deadlines past the wrap
        cooldowns.cleanup();
        assertEquals(2, cooldowns.trackedPlayers());
        // After 2 s, alex's 1 s cooldown has expired and is dropped, while sam's 3 s one has 1000
        // ms left; one more second clears it.
        now[0] += 2_000_000_000L;
        cooldowns.cleanup();
        assertEquals(1, cooldowns.trackedPlayers());
        assertEquals(1000, cooldowns.remainingMillis(sam, "wand"));
        now[0] += 1_000_000_000L;
        cooldowns.cleanup();
        assertEquals(0, cooldowns.trackedPlayers());
    }
}
