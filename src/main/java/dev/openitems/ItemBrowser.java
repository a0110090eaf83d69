/*
 * Shows every registered item in a paged, read-only chest view. Each page has 45 item slots and a
 * bottom row of previous, close and next buttons. Clicks are cancelled at once and acted on a tick
 * later, once the player is still viewing the same page. Clicking an item gives it to players
 * allowed to "give".
 */
package dev.openitems;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

final class ItemBrowser implements Listener {
    /**
     * Slots 0–44 hold items, and the bottom row 45–53 holds the controls.
     */
    private static final int PAGE_SIZE = 45; private final OpenItems plugin;
    /**
     * The holder marks browser inventories and keeps a copy of the id list, so a click maps to the
     * list as it was when the page opened.
     */
    private static final class Page implements InventoryHolder {
        final int number; final List<String> ids; final Inventory inventory;
        Page(int number, List<String> ids) { this.number = number; this.ids = List.copyOf(ids); inventory = Bukkit.createInventory(this, 54, Component.text("OpenItems — Page " + (number + 1))); }
        @Override public Inventory getInventory() { return inventory; }
    }
    ItemBrowser(OpenItems plugin) { this.plugin = plugin; }
    /**
     * Clamps the request to a real page. With 100 ids the last index is 99 / 45 = 2, so a request
     * for 5 opens page 2. An empty list opens page 0. Every id is expected to resolve, because
     * orElseThrow fails otherwise.
     */
    void open(Player player, int requested) { var ids = new ArrayList<>(plugin.items().ids()); var pageNumber = Math.max(0, Math.min(requested, Math.max(0, (ids.size() - 1) / PAGE_SIZE))); var page = new Page(pageNumber, ids); var first = pageNumber * PAGE_SIZE; for (int i = 0; i < PAGE_SIZE && first + i < ids.size(); i++) page.inventory.setItem(i, plugin.items().get(ids.get(first + i)).orElseThrow().create(1)); if (pageNumber > 0) page.inventory.setItem(45, button(Material.ARROW, "Previous page")); page.inventory.setItem(49, button(Material.BARRIER, "Close")); if (first + PAGE_SIZE < ids.size()) page.inventory.setItem(53, button(Material.ARROW, "Next page")); player.openInventory(page.inventory); }
    void closeAll() { for (var player : Bukkit.getOnlinePlayers()) { var top = player.getOpenInventory().getTopInventory(); if (top != null && top.getHolder() instanceof Page) player.closeInventory(); } }
    private ItemStack button(Material material, String label) { var value = new ItemStack(material); ItemMeta meta = value.getItemMeta(); meta.customName(Component.text(label)); value.setItemMeta(meta); return value; }
    /**
     * Every click in the view is cancelled, player inventory included, but only raw slots 0–53
     * act. The deferred task checks that the same page is still open before acting. A shift-click
     * gives a full stack of the item's max size instead of one. Anything that does not fit is
     * dropped at the player's feet.
     */
    @EventHandler(priority = EventPriority.HIGHEST) public void click(InventoryClickEvent event) { if (!(event.getView().getTopInventory().getHolder() instanceof Page page)) return; event.setCancelled(true); if (!(event.getWhoClicked() instanceof Player player) || event.getRawSlot() < 0 || event.getRawSlot() >= 54) return; var slot = event.getRawSlot(); Bukkit.getScheduler().runTask(plugin, () -> { if (!player.isOnline() || player.getOpenInventory().getTopInventory().getHolder() != page) return; if (slot == 49) player.closeInventory(); else if (slot == 45 && page.number > 0) open(player, page.number - 1); else if (slot == 53 && (page.number + 1) * PAGE_SIZE < page.ids.size()) open(player, page.number + 1); else if (slot < PAGE_SIZE && plugin.allowed(player, "give")) { var index = page.number * PAGE_SIZE + slot; if (index >= page.ids.size()) return; plugin.items().get(page.ids.get(index)).ifPresent(definition -> { int amount = event.isShiftClick() ? definition.template().getMaxStackSize() : 1; player.getInventory().addItem(definition.create(amount)).values().forEach(item -> player.getWorld().dropItemNaturally(player.getLocation(), item)); }); } }); }
    /**
     * Dragging could place items into the page, so it is always cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST) public void drag(InventoryDragEvent event) { if (event.getView().getTopInventory().getHolder() instanceof Page) event.setCancelled(true); }
}
