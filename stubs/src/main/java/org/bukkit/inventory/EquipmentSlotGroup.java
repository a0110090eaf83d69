// Stand-in for the Paper API: groups of equipment slots that attribute modifiers apply to.
package org.bukkit.inventory;

import java.util.List;

public final class EquipmentSlotGroup {
    private static final List<EquipmentSlotGroup> GROUPS = List.of(
        new EquipmentSlotGroup("any"), new EquipmentSlotGroup("mainhand"), new EquipmentSlotGroup("offhand"),
        new EquipmentSlotGroup("hand"), new EquipmentSlotGroup("feet"), new EquipmentSlotGroup("legs"),
        new EquipmentSlotGroup("chest"), new EquipmentSlotGroup("head"), new EquipmentSlotGroup("armor"),
        new EquipmentSlotGroup("body"), new EquipmentSlotGroup("saddle"));

    private final String name;

    private EquipmentSlotGroup(String name) {
        this.name = name;
    }

    public static EquipmentSlotGroup getByName(String name) {
        // A null name gives null here, whereas Paper's getByName throws IllegalArgumentException
        // for null.
        for (EquipmentSlotGroup group : GROUPS) if (group.name.equals(name)) return group;
        return null;
    }

    @Override
    public String toString() {
        return name;
    }
}
