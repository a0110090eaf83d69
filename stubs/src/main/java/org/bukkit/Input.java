// Stand-in for the Paper API: the movement keys a player holds.
package org.bukkit;

import java.util.Set;

public final class Input {
    private final Set<String> keys;

    /** Keys by name: forward, backward, left, right, jump, sneak, sprint. */
    public Input(Set<String> keys) { this.keys = Set.copyOf(keys); }

    public boolean isForward() { return keys.contains("forward"); }
    public boolean isBackward() { return keys.contains("backward"); }
    public boolean isLeft() { return keys.contains("left"); }
    public boolean isRight() { return keys.contains("right"); }
    public boolean isJump() { return keys.contains("jump"); }
}
