// Stand-in for the Paper API: keeps the brewing mixes plugins add.
package org.bukkit.potion;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.papermc.paper.potion.PotionMix;

import org.bukkit.NamespacedKey;

public final class PotionBrewer {
    private final Map<NamespacedKey, PotionMix> mixes = new LinkedHashMap<>();

    public synchronized void addPotionMix(PotionMix mix) {
        if (mixes.containsKey(mix.getKey())) throw new IllegalArgumentException("Duplicate potion mix key " + mix.getKey());
        mixes.put(mix.getKey(), mix);
    }

    public synchronized void removePotionMix(NamespacedKey key) { mixes.remove(key); }

    /** Host side: the mixes in the order they were added, for the brewing station. */
    public synchronized Collection<PotionMix> getPotionMixes() { return List.copyOf(mixes.values()); }
}
