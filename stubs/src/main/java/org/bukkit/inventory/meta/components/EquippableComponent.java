// Stand-in for the Paper API: the equippable component of an item.
package org.bukkit.inventory.meta.components;

import java.util.Objects;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.EquipmentSlot;

/**
 * Bukkit's EquippableComponent is an interface supplied by the server. Here it is a concrete class
 * that starts from fixed field defaults.
 */
public final class EquippableComponent implements Cloneable {
    private EquipmentSlot slot = EquipmentSlot.HEAD;
    private NamespacedKey model;
    private boolean swappable = true;
    private boolean equipOnInteract;
    private boolean damageOnHurt = true;

    public void setSlot(EquipmentSlot slot) {
        this.slot = slot;
    }

    public void setModel(NamespacedKey model) {
        this.model = model;
    }

    public void setSwappable(boolean swappable) {
        this.swappable = swappable;
    }

    public void setEquipOnInteract(boolean equipOnInteract) {
        this.equipOnInteract = equipOnInteract;
    }

    public void setDamageOnHurt(boolean damageOnHurt) {
        this.damageOnHurt = damageOnHurt;
    }

    @Override
    public EquippableComponent clone() {
        try {
            return (EquippableComponent) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof EquippableComponent that && slot == that.slot && Objects.equals(model, that.model)
            && swappable == that.swappable && equipOnInteract == that.equipOnInteract
            && damageOnHurt == that.damageOnHurt;
    }

    @Override
    public int hashCode() {
        return Objects.hash(slot, model);
    }
}
