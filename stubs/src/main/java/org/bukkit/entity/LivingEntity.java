// Stand-in for the Paper API: an entity with health, attributes and potion effects (mobs are plain instances).
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Keeps health, attributes and potion effects in maps and fields; an attribute instance is made
 * the first time it is asked for.
 */
public class LivingEntity extends Entity {
    private final Map<Attribute, AttributeInstance> attributes = new HashMap<>();
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private double health = 20;
    private boolean ai = true, invisible, collidable = true, dead;

    public LivingEntity(EntityType type, Location location) { super(type, location); }

    protected LivingEntity(EntityType type, UUID uuid, Location location) { super(type, uuid, location); }

    public AttributeInstance getAttribute(Attribute attribute) {
        return attributes.computeIfAbsent(attribute, AttributeInstance::new);
    }

    public double getHealth() { return health; }

    public void setHealth(double health) {
        if (health < 0 || health > getAttribute(Attribute.MAX_HEALTH).getValue())
            throw new IllegalArgumentException("Health must be between 0 and the max health, was " + health);
        this.health = health;
        if (health == 0) die();
    }

    /** Takes the health away; at zero the entity dies. */
    public void damage(double amount) {
        // Health is only lowered: unlike Paper, no damage event fires and nothing reduces the
        // amount.
        if (dead || amount <= 0) return;
        health = Math.max(0, health - amount);
        if (health == 0) die();
    }

    /** Fires the death event; a mob then drops the event's drops and is removed. */
    protected void die() {
        dead = true;
        // The drops list starts empty, so a mob drops only what handlers add, unlike Paper, where
        // its loot fills the list.
        EntityDeathEvent event = new EntityDeathEvent(this, new ArrayList<>());
        Bukkit.getPluginManager().callEvent(event);
        for (ItemStack drop : event.getDrops()) if (drop != null) getWorld().dropItemNaturally(getLocation(), drop);
        remove();
    }

    @Override public boolean isDead() { return dead || super.isDead(); }

    public void setAI(boolean ai) { this.ai = ai; }
    public boolean isInvisible() { return invisible; }
    public void setInvisible(boolean invisible) { this.invisible = invisible; }
    public void setCollidable(boolean collidable) { this.collidable = collidable; }

    public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
        return true;
    }
}
