// Stand-in for the Paper API: an entity that shows an item with a transformation.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Transformation;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Holds the shown item, display mode and transformation as plain fields; unlike Paper, the
 * interpolation and teleport durations are only stored, so nothing is animated or smoothed.
 */
public class ItemDisplay extends Entity {
    public enum ItemDisplayTransform {
        NONE, THIRDPERSON_LEFTHAND, THIRDPERSON_RIGHTHAND, FIRSTPERSON_LEFTHAND, FIRSTPERSON_RIGHTHAND, HEAD, GUI, GROUND, FIXED
    }

    private ItemStack stack = new ItemStack(Material.AIR);
    private ItemDisplayTransform transform = ItemDisplayTransform.NONE;
    private Transformation transformation = new Transformation(new Vector3f(), new Quaternionf(), new Vector3f(1), new Quaternionf());
    private int interpolationDuration, teleportDuration;

    public ItemDisplay(Location location) { super(EntityType.ITEM_DISPLAY, location); }

    public ItemStack getItemStack() { return stack.clone(); }
    public void setItemStack(ItemStack stack) { this.stack = stack == null ? new ItemStack(Material.AIR) : stack.clone(); }
    public ItemDisplayTransform getItemDisplayTransform() { return transform; }
    public void setItemDisplayTransform(ItemDisplayTransform transform) { this.transform = transform; }
    public Transformation getTransformation() { return transformation; }
    public void setTransformation(Transformation transformation) { this.transformation = transformation; }

    /** Splits the matrix into translation, rotation and scale. */
    public void setTransformationMatrix(Matrix4f matrix) {
        transformation = new Transformation(matrix.getTranslation(new Vector3f()), matrix.getNormalizedRotation(new Quaternionf()),
            matrix.getScale(new Vector3f()), new Quaternionf());
    }

    public void setInterpolationDuration(int ticks) { interpolationDuration = ticks; }
    public void setTeleportDuration(int ticks) { teleportDuration = ticks; }

    @Override protected double[] size() { return new double[] {0, 0}; }
}
