// Stand-in for the Paper API: a player selects a recipe in a stonecutter.
package io.papermc.paper.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.inventory.StonecutterInventory;
import org.bukkit.inventory.StonecuttingRecipe;

public class PlayerStonecutterRecipeSelectEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final StonecutterInventory inventory;
    private final StonecuttingRecipe recipe;
    private boolean cancelled;

    public PlayerStonecutterRecipeSelectEvent(Player player, StonecutterInventory stonecutterInventory,
                                              StonecuttingRecipe stonecuttingRecipe) {
        super(player);
        this.inventory = stonecutterInventory;
        this.recipe = stonecuttingRecipe;
    }

    public StonecutterInventory getStonecutterInventory() { return inventory; }
    /**
     * Fixed here, while Paper's event also has setStonecuttingRecipe to switch the selected
     * recipe.
     */
    public StonecuttingRecipe getStonecuttingRecipe() { return recipe; }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
