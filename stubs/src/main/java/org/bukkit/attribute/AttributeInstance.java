// Stand-in for the Paper API: an entity's value of one attribute.
package org.bukkit.attribute;

public final class AttributeInstance {
    private final Attribute attribute;
    private double base;

    public AttributeInstance(Attribute attribute) { this.attribute = attribute; this.base = attribute.getDefaultValue(); }

    public Attribute getAttribute() { return attribute; }
    public void setBaseValue(double value) { base = value; }
    /**
     * Base value only; Paper also applies modifiers.
     */
    public double getValue() { return base; }
}
