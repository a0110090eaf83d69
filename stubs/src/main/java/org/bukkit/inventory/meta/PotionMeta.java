// Stand-in for the Paper API: meta of potions, with base type, colour and custom effects.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Color;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionType;

public class PotionMeta extends ItemMeta {
    private PotionType baseType;
    private Color color;
    private List<PotionEffect> effects = new ArrayList<>();

    public PotionType getBasePotionType() {
        return baseType;
    }

    public void setBasePotionType(PotionType type) {
        this.baseType = type;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public boolean addCustomEffect(PotionEffect effect, boolean overwrite) {
        for (int i = 0; i < effects.size(); i++) {
            if (effects.get(i).getType().equals(effect.getType())) {
                if (!overwrite) return false;
                // Returns true even when the new effect equals the old one. Paper returns false
                // when amplifier, duration and ambient are unchanged.
                effects.set(i, effect);
                return true;
            }
        }
        return effects.add(effect);
    }

    @Override
    protected List<Object> state() {
        List<Object> state = new ArrayList<>(super.state());
        state.add(baseType);
        state.add(color);
        state.add(effects);
        return state;
    }

    @Override
    public PotionMeta clone() {
        PotionMeta copy = (PotionMeta) super.clone();
        copy.effects = new ArrayList<>(effects);
        return copy;
    }
}
