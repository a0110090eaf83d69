// Stand-in for the Paper API: an armor stand, used as seat, carrier and model root.
package org.bukkit.entity;

import org.bukkit.Location;

public class ArmorStand extends LivingEntity {
    private boolean visible = true, marker, small;

    public ArmorStand(Location location) { super(EntityType.ARMOR_STAND, location); }

    public void setVisible(boolean visible) { this.visible = visible; }
    public void setMarker(boolean marker) { this.marker = marker; }
    public void setSmall(boolean small) { this.small = small; }

    @Override protected double[] size() {
        return marker ? new double[] {0, 0} : small ? new double[] {0.25, 0.9875} : new double[] {0.5, 1.975};
    }
}
