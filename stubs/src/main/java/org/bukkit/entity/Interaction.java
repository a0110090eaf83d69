// Stand-in for the Paper API: an invisible, clickable hitbox.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

public class Interaction extends Entity {
    private float width = 1, height = 1;
    private boolean responsive;

    public Interaction(Location location) { super(EntityType.INTERACTION, location); }

    /** Host side: the same hitbox loaded again, e.g. when its chunk is reloaded. */
    public Interaction(UUID uuid, Location location) { super(EntityType.INTERACTION, uuid, location); }

    public void setInteractionWidth(float width) { this.width = width; }
    public void setInteractionHeight(float height) { this.height = height; }
    public void setResponsive(boolean responsive) { this.responsive = responsive; }

    @Override protected double[] size() { return new double[] {width, height}; }
}
