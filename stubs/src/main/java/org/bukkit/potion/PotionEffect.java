// Stand-in for the Paper API: an effect with duration (ticks) and amplifier.
package org.bukkit.potion;

/**
 * There is no equals or hashCode here, unlike Bukkit's PotionEffect, which compares effects by
 * value.
 */
public final class PotionEffect {
    private final PotionEffectType type;
    private final int duration, amplifier;

    public PotionEffect(PotionEffectType type, int duration, int amplifier) {
        if (type == null) throw new IllegalArgumentException("effect type cannot be null");
        this.type = type; this.duration = duration; this.amplifier = amplifier;
    }

    public PotionEffectType getType() { return type; }
    public int getDuration() { return duration; }
    public int getAmplifier() { return amplifier; }

    @Override public String toString() { return type + " " + duration + " " + amplifier; }
}
