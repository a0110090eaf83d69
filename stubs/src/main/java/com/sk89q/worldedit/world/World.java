// Stand-in for the WorldEdit API: a world as WorldEdit sees it.
package com.sk89q.worldedit.world;

public final class World {
    private final String name;

    public World(String name) { this.name = name; }

    public String getName() { return name; }
}
