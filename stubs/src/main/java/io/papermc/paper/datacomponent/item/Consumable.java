// Stand-in for the Paper API: the consumable item component.
package io.papermc.paper.datacomponent.item;

import io.papermc.paper.datacomponent.item.consumable.ItemUseAnimation;

/**
 * Keeps only the use time and animation, while Paper's component also carries a sound, particles
 * and consume effects.
 */
public record Consumable(float consumeSeconds, ItemUseAnimation animation) {
    public static Builder consumable() {
        return new Builder();
    }

    public static final class Builder {
        private float consumeSeconds = 1.6F;
        private ItemUseAnimation animation = ItemUseAnimation.EAT;

        public Builder consumeSeconds(float consumeSeconds) {
            this.consumeSeconds = consumeSeconds;
            return this;
        }

        public Builder animation(ItemUseAnimation animation) {
            this.animation = animation;
            return this;
        }

        public Consumable build() {
            return new Consumable(consumeSeconds, animation);
        }
    }
}
