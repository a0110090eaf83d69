// Stand-in for the Paper API: a human with an inventory, an open inventory view and a game mode.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;

import standin.Client;

public class HumanEntity extends LivingEntity implements InventoryHolder {
    private final String name;
    private final PlayerInventory inventory = new PlayerInventory(this);
    /** The 2x2 crafting grid: the top inventory while nothing else is open. */
    private final Inventory crafting = new Inventory(this, 5, Component.text("Crafting"));
    private InventoryView view = new InventoryView(crafting, inventory, this);
    private GameMode gameMode = GameMode.SURVIVAL;
    private final Set<NamespacedKey> recipes = new HashSet<>();

    public HumanEntity(EntityType type, UUID uuid, Location location, String name) {
        super(type, uuid, location);
        this.name = name;
    }

    public String getName() { return name; }
    @Override public PlayerInventory getInventory() { return inventory; }
    public GameMode getGameMode() { return gameMode; }
    public void setGameMode(GameMode mode) { gameMode = mode; }
    public InventoryView getOpenInventory() { return view; }

    /** Makes the inventory the top of the view until closeInventory; an open one is closed first. */
    public InventoryView openInventory(Inventory top) {
        // No InventoryOpenEvent is fired here; Paper fires one, and cancelling it leaves the
        // inventory unopened.
        if (view.getTopInventory() != crafting) closeInventory();
        view = new InventoryView(top, inventory, this);
        top.getViewers().add(this);
        return view;
    }

    /** Fires the close event, gives back the cursor item and returns to the crafting grid. */
    public void closeInventory() {
        if (view.getTopInventory() == crafting) return;
        InventoryView closing = view;
        Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(closing));
        closing.getTopInventory().getViewers().remove(this);
        view = new InventoryView(crafting, inventory, this);
        ItemStack cursor = closing.getCursor();
        closing.setCursor(null);
        if (cursor != null) inventory.addItem(cursor).values().forEach(left -> getWorld().dropItemNaturally(getLocation(), left));
    }

    public int discoverRecipes(Collection<NamespacedKey> keys) {
        int added = 0;
        List<String> unlocked = new ArrayList<>();
        for (NamespacedKey key : keys) if (recipes.add(key)) { added++; unlocked.add(key.toString()); }
        // The client shows the newly unlocked recipes (the recipe-book toast).
        if (added > 0) Client.show(name, "recipes", "unlocked " + String.join(", ", unlocked));
        return added;
    }

    /** Wears the item in the slot by the amount; it breaks at its max damage. */
    public ItemStack damageItemStack(EquipmentSlot slot, int amount) {
        ItemStack item = inventory.getItem(slot);
        if (item.getType().isAir()) return item;
        ItemMeta meta = item.getItemMeta();
        int max = meta instanceof Damageable d && d.hasMaxDamage() ? d.getMaxDamage() : item.getType().getMaxDurability();
        if (!(meta instanceof Damageable damageable) || max <= 0 || meta.isUnbreakable()) return item;
        // The full amount is added here; Paper first rolls Unbreaking and fires
        // PlayerItemDamageEvent.
        damageable.setDamage(damageable.getDamage() + amount);
        if (damageable.getDamage() >= max) {
            inventory.setItem(slot, null);
            return item;
        }
        item.setItemMeta(meta);
        inventory.setItem(slot, item);
        return item;
    }
}
