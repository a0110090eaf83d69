// Stand-in for the Paper API: marks a class holding @EventHandler methods.
package org.bukkit.event;

public interface Listener {
}
