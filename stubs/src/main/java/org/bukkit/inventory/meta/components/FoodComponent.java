// Stand-in for the Paper API: the food component of an item.
package org.bukkit.inventory.meta.components;

import java.util.Objects;

/**
 * Bukkit's FoodComponent is an interface supplied by the server. Here it is a concrete class whose
 * fields start at zero and false.
 */
public final class FoodComponent implements Cloneable {
    private int nutrition;
    private float saturation;
    private boolean canAlwaysEat;

    public int getNutrition() {
        return nutrition;
    }

    public void setNutrition(int nutrition) {
        this.nutrition = nutrition;
    }

    public float getSaturation() {
        return saturation;
    }

    public void setSaturation(float saturation) {
        this.saturation = saturation;
    }

    public boolean canAlwaysEat() {
        return canAlwaysEat;
    }

    public void setCanAlwaysEat(boolean canAlwaysEat) {
        this.canAlwaysEat = canAlwaysEat;
    }

    @Override
    public FoodComponent clone() {
        try {
            return (FoodComponent) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof FoodComponent that && nutrition == that.nutrition
            && saturation == that.saturation && canAlwaysEat == that.canAlwaysEat;
    }

    @Override
    public int hashCode() {
        return Objects.hash(nutrition, saturation, canAlwaysEat);
    }
}
