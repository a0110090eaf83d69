// Stand-in for the Paper API: a chest-like inventory with holder, size, title and slots.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Paper's Inventory is an interface, but here it is a class that the other inventory stubs extend.
 */
public class Inventory {
    private final InventoryHolder holder;
    private final Component title;
    private final ItemStack[] items;
    private final List<HumanEntity> viewers = new ArrayList<>();

    public Inventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.title = title;
        this.items = new ItemStack[size];
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    public int getSize() {
        return items.length;
    }

    /** Slots addItem fills, from 0 up. */
    protected int storageSize() {
        return items.length;
    }

    public Component title() {
        return title;
    }

    /** The stored stack itself, as on the real host; null when the slot is empty. */
    public ItemStack getItem(int slot) {
        ItemStack item = items[slot];
        return item == null || item.getAmount() <= 0 || item.getType().isAir() ? null : item;
    }

    public void setItem(int slot, ItemStack item) {
        items[slot] = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item.clone();
    }

    public ItemStack[] getContents() {
        ItemStack[] contents = new ItemStack[items.length];
        for (int i = 0; i < items.length; i++) contents[i] = getItem(i);
        return contents;
    }

    public void clear() {
        for (int i = 0; i < items.length; i++) items[i] = null;
    }

    /** Adds onto similar stacks first, then into empty slots; returns what did not fit by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... add) {
        HashMap<Integer, ItemStack> leftovers = new HashMap<>();
        for (int index = 0; index < add.length; index++) {
            ItemStack item = add[index];
            // Null items are skipped here, whereas Paper throws IllegalArgumentException for a
            // null item.
            if (item == null || item.getType().isAir() || item.getAmount() <= 0) continue;
            int left = item.getAmount();
            int max = item.getMaxStackSize();
            for (int slot = 0; slot < storageSize() && left > 0; slot++) {
                ItemStack present = getItem(slot);
                if (present == null || !present.isSimilar(item) || present.getAmount() >= max) continue;
                int moved = Math.min(left, max - present.getAmount());
                present.setAmount(present.getAmount() + moved);
                left -= moved;
            }
            for (int slot = 0; slot < storageSize() && left > 0; slot++) {
                if (getItem(slot) != null) continue;
                ItemStack placed = item.clone();
                placed.setAmount(Math.min(left, max));
                items[slot] = placed;
                left -= placed.getAmount();
            }
            if (left > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(left);
                leftovers.put(index, rest);
            }
        }
        return leftovers;
    }

    public List<HumanEntity> getViewers() {
        // The list starts empty, and nothing in this class ever fills it, so whoever holds it must
        // add viewers. Paper tracks viewers itself.
        return viewers;
    }

    /** The client line of an opened inventory: {@code <title> size=<n> | <slot>:<material>x<amount> "<name>" | ...}. */
    @Override
    public String toString() {
        StringBuilder line = new StringBuilder(title == null ? "" : PlainTextComponentSerializer.plainText().serialize(title));
        line.append(" size=").append(items.length);
        for (int slot = 0; slot < items.length; slot++) {
            ItemStack item = getItem(slot);
            if (item != null) line.append(" | ").append(slot).append(':').append(describe(item));
        }
        return line.toString();
    }

    /** {@code <material>x<amount> "<name>"} for one stack, the name being the plain custom name or empty. */
    public static String describe(ItemStack item) {
        // Paper's Inventory has no describe method; only this stub offers it.
        ItemMeta meta = item.getItemMeta();
        String name = meta != null && meta.hasCustomName()
            ? PlainTextComponentSerializer.plainText().serialize(meta.customName()) : "";
        return item.getType().name().toLowerCase(Locale.ROOT) + "x" + item.getAmount() + " \"" + name + "\"";
    }
}
