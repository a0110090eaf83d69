// Stand-in for the Paper API: a stack of items with its own copy of the meta and data components.
package org.bukkit.inventory;

import io.papermc.paper.datacomponent.DataComponentType;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;

public class ItemStack implements Cloneable {
    // The stand-in host keeps everything in memory, so serialized items are kept here and the bytes name them.
    private static final List<ItemStack[]> SERIALIZED = new ArrayList<>();
    private static final String PREFIX = "standin-items:";

    private Material type;
    private int amount;
    private ItemMeta meta;
    private Map<DataComponentType, Object> data = new HashMap<>();

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = Objects.requireNonNull(type, "type");
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public boolean hasItemMeta() {
        return meta != null;
    }

    public ItemMeta getItemMeta() {
        if (type.isAir()) return null;
        if (meta != null) return meta.clone();
        return switch (type.name()) {
            // Only these four types get PotionMeta, and every other type gets plain ItemMeta.
            // Paper gives a matching meta kind for many more materials, such as books or leather
            // armour.
            case "POTION", "SPLASH_POTION", "LINGERING_POTION", "TIPPED_ARROW" -> new PotionMeta();
            default -> new ItemMeta();
        };
    }

    public boolean setItemMeta(ItemMeta meta) {
        this.meta = meta == null ? null : meta.clone();
        // Always true here, whereas Paper returns false and does not apply meta that is not
        // applicable to the material.
        return true;
    }

    // On the real host Damageable extends ItemMeta; here ItemMeta implements Damageable, so a Damageable is taken too.
    public boolean setItemMeta(Damageable meta) {
        return setItemMeta((ItemMeta) meta);
    }

    public int getMaxStackSize() {
        return meta != null && meta.hasMaxStackSize() ? meta.getMaxStackSize() : type.getMaxStackSize();
    }

    public <T> void setData(DataComponentType.Valued<T> type, T value) {
        data.put(type, value);
    }

    @SuppressWarnings("unchecked")

    /** Same type, meta and components; the amount does not count. */
    public boolean isSimilar(ItemStack other) {
        return other != null && type == other.type && Objects.equals(meta, other.meta) && data.equals(other.data);
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            copy.data = new HashMap<>(data);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemStack that && amount == that.amount && isSimilar(that);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount);
    }

    public static byte[] serializeItemsAsBytes(ItemStack[] items) {
        ItemStack[] copy = new ItemStack[items.length];
        for (int i = 0; i < items.length; i++) copy[i] = items[i] == null ? null : items[i].clone();
        synchronized (SERIALIZED) {
            SERIALIZED.add(copy);
            return (PREFIX + (SERIALIZED.size() - 1)).getBytes(StandardCharsets.UTF_8);
        }
    }

    public static ItemStack[] deserializeItemsFromBytes(byte[] bytes) {
        // Only bytes made by this class in the same JVM decode. Paper's bytes carry the item data
        // itself and still decode after a restart.
        String text = new String(bytes, StandardCharsets.UTF_8);
        if (!text.startsWith(PREFIX)) throw new IllegalArgumentException("Not serialized items");
        ItemStack[] stored;
        synchronized (SERIALIZED) {
            stored = SERIALIZED.get(Integer.parseInt(text.substring(PREFIX.length())));
        }
        ItemStack[] copy = new ItemStack[stored.length];
        for (int i = 0; i < stored.length; i++) copy[i] = stored[i] == null ? null : stored[i].clone();
        return copy;
    }
}
