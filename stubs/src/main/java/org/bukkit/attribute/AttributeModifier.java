// Stand-in for the Paper API: a change an item applies to an attribute.
package org.bukkit.attribute;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.EquipmentSlotGroup;

/**
 * Operation and slot group can't be read back here; Paper's AttributeModifier has getOperation and
 * getSlotGroup.
 */
public final class AttributeModifier {
    public enum Operation { ADD_NUMBER, ADD_SCALAR, MULTIPLY_SCALAR_1 }

    private final NamespacedKey key;
    private final double amount;
    private final Operation operation;
    private final EquipmentSlotGroup slot;

    public AttributeModifier(NamespacedKey key, double amount, Operation operation, EquipmentSlotGroup slot) {
        this.key = key; this.amount = amount; this.operation = operation; this.slot = slot;
    }

    public NamespacedKey getKey() { return key; }
    public double getAmount() { return amount; }

    @Override public String toString() { return key + " " + amount + " " + operation + " " + slot; }
}
