/*
 * Runs configured item actions when a player right-clicks with a known item in the main hand. It
 * checks permission and a per-player, per-item cooldown, then applies the message, sound, potion
 * effect and consumption. Cooldowns are swept on a timer and whenever a player quits.
 */
package dev.openitems;

import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;

final class ItemActions implements Listener {
    private final OpenItems plugin; private final Cooldowns cooldowns = new Cooldowns();
    /**
     * Sweeps expired cooldowns every 1200 ticks, which is one minute at the normal 20 ticks per
     * second.
     */
    ItemActions(OpenItems plugin) { this.plugin = plugin; Bukkit.getScheduler().runTaskTimer(plugin, cooldowns::cleanup, 1200L, 1200L); }
    /**
     * Only main-hand right-clicks that still allow item use count. The id is checked again against
     * the main-hand stack before anything runs. The event is cancelled even when permission or
     * cooldown then blocks the action, so the vanilla use never happens. A blank permission lets
     * anyone use the item. A remaining 2500 ms shows "Ready in 2.5s". The cooldown starts before
     * the effects run. Consuming lowers the stack by one and empties the hand at zero, except in
     * creative mode.
     */
    @EventHandler(priority = EventPriority.HIGHEST) public void use(PlayerInteractEvent event) { if (event.getHand() != EquipmentSlot.HAND) return; var action = event.getAction(); if (action != Action.RIGHT_CLICK_AIR && action != Action.RIGHT_CLICK_BLOCK || event.useItemInHand() == Event.Result.DENY) return; var id = plugin.items().identify(event.getItem()); if (id == null) return; var definition = plugin.items().get(id).orElse(null); if (definition == null || definition.action() == null) return; var use = definition.action(); var player = event.getPlayer(); if (!id.equals(plugin.items().identify(player.getInventory().getItemInMainHand()))) return; event.setCancelled(true); if (!use.permission().isBlank() && !player.hasPermission(use.permission())) { player.sendMessage("You cannot use this item."); return; } var remaining = cooldowns.remainingMillis(player.getUniqueId(), id); if (remaining > 0L) { player.sendActionBar(Component.text(String.format(Locale.ROOT, "Ready in %.1fs", remaining / 1000D))); return; } cooldowns.start(player.getUniqueId(), id, use.cooldown()); if (!use.message().isBlank()) player.sendMessage(MiniMessage.miniMessage().deserialize(use.message())); if (!use.sound().isBlank()) player.playSound(player.getLocation(), use.sound(), 1F, 1F); if (!use.effect().isBlank()) player.addPotionEffect(new PotionEffect(Registry.EFFECT.get(NamespacedKey.fromString(use.effect())), use.duration(), use.amplifier())); if (use.consume() && player.getGameMode() != GameMode.CREATIVE) { ItemStack hand = player.getInventory().getItemInMainHand(); hand.setAmount(hand.getAmount() - 1); player.getInventory().setItemInMainHand(hand.getAmount() <= 0 ? null : hand); } }
    /**
     * Runs the same cooldown sweep as the timer.
     */
    @EventHandler public void quit(PlayerQuitEvent event) { cooldowns.cleanup(); }
}
