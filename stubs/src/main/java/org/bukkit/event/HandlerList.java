// Stand-in for the Paper API: per-event handler list; the stand-in plugin manager dispatches by type, so it holds nothing.
package org.bukkit.event;

public class HandlerList {
}
