// Stand-in for the Paper API: what an entity keeps when it is teleported.
package io.papermc.paper.entity;

public interface TeleportFlag {
    enum EntityState implements TeleportFlag { RETAIN_PASSENGERS }
}
