// Stand-in host: the verbs craft, click, close and inv (inventories and crafting stations).
package standin;

import io.papermc.paper.event.player.PlayerStonecutterRecipeSelectEvent;
import io.papermc.paper.potion.PotionMix;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockCookEvent;
import org.bukkit.event.inventory.BrewEvent;
import org.bukkit.event.inventory.BrewingStandFuelEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.FurnaceBurnEvent;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.inventory.PrepareGrindstoneEvent;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.inventory.PrepareSmithingEvent;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.BlastingRecipe;
import org.bukkit.inventory.BrewerInventory;
import org.bukkit.inventory.CampfireRecipe;
import org.bukkit.inventory.CookingRecipe;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.FurnaceRecipe;
import org.bukkit.inventory.GrindstoneInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.ShapelessRecipe;
import org.bukkit.inventory.SmithingInventory;
import org.bukkit.inventory.SmithingRecipe;
import org.bukkit.inventory.SmithingTransformRecipe;
import org.bukkit.inventory.SmithingTrimRecipe;
import org.bukkit.inventory.SmokingRecipe;
import org.bukkit.inventory.StonecutterInventory;
import org.bukkit.inventory.StonecuttingRecipe;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.inventory.view.AnvilView;
import org.bukkit.potion.PotionType;

public final class Crafting {
    private Crafting() {
    }

    /** Clicks a raw slot of the open view: below the top size the top inventory, above it the player's. */
    public static void click(Player p, int rawSlot, boolean shift) {
        InventoryView view = p.getOpenInventory();
        Inventory top = view.getTopInventory();
        Inventory clicked = view.getInventory(rawSlot);
        if (clicked == null) throw new IllegalArgumentException("No raw slot " + rawSlot);
        int slot = view.convertSlot(rawSlot);
        ItemStack current = clicked.getItem(slot);
        ItemStack cursor = view.getCursor();
        InventoryAction action;
        if (shift) action = current == null ? InventoryAction.NOTHING : InventoryAction.MOVE_TO_OTHER_INVENTORY;
        else if (cursor == null) action = current == null ? InventoryAction.NOTHING : InventoryAction.PICKUP_ALL;
        else if (current == null || current.isSimilar(cursor)) action = InventoryAction.PLACE_ALL;
        else action = InventoryAction.SWAP_WITH_CURSOR;
        // Top slots are always CONTAINER here, even grid or result slots, and player slots only
        // CONTAINER or QUICKBAR; Paper reports RESULT, CRAFTING or ARMOR where they apply.
        InventoryType.SlotType type = clicked == top ? InventoryType.SlotType.CONTAINER
            : slot < 9 ? InventoryType.SlotType.QUICKBAR : InventoryType.SlotType.CONTAINER;
        InventoryClickEvent event = new InventoryClickEvent(view, type, rawSlot,
            shift ? ClickType.SHIFT_LEFT : ClickType.LEFT, action);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return;
        switch (action) {
            case MOVE_TO_OTHER_INVENTORY -> {
                Inventory other = clicked == top ? view.getBottomInventory() : top;
                // In the player's own view (its crafting grid on top) the stand-in does not move between rows.
                if (top.getHolder() == p) return;
                ItemStack left = other.addItem(current.clone()).get(0);
                clicked.setItem(slot, left);
            }
            case PICKUP_ALL -> {
                view.setCursor(current.clone());
                clicked.setItem(slot, null);
            }
            case PLACE_ALL -> {
                if (current == null) {
                    clicked.setItem(slot, cursor);
                    view.setCursor(null);
                } else {
                    // When the cursor does not fit whole, only what fits moves, yet the event said
                    // PLACE_ALL where Paper reports PLACE_SOME; e.g. 10 on the cursor onto 60 of
                    // 64 moves 4 and leaves 6.
                    int moved = Math.min(cursor.getAmount(), current.getMaxStackSize() - current.getAmount());
                    current.setAmount(current.getAmount() + Math.max(0, moved));
                    cursor.setAmount(cursor.getAmount() - Math.max(0, moved));
                    view.setCursor(cursor);
                }
            }
            case SWAP_WITH_CURSOR -> {
                clicked.setItem(slot, cursor);
                view.setCursor(current.clone());
            }
            default -> {
            }
        }
    }

    /** Closes the open inventory; the player fires InventoryCloseEvent as it closes. */
    public static void close(Player p) {
        p.closeInventory();
    }

    /** The player's inventory as one line, with the held slot and the cursor. */
    public static String inv(Player p) {
        ItemStack cursor = p.getOpenInventory().getCursor();
        return p.getName() + " " + p.getInventory() + " | held=" + p.getInventory().getHeldItemSlot()
            + (cursor == null ? "" : " | cursor=" + Inventory.describe(cursor));
    }

    /** Uses a station with the given items (material names, openitems:id, potion:type or - for empty) and shows the result. */
    public static void craft(Player p, String station, List<String> items) {
        List<ItemStack> stacks = new ArrayList<>();
        for (String item : items) stacks.add(stack(item));
        List<ItemStack> results = switch (station.toLowerCase(Locale.ROOT)) {
            case "table" -> table(p, stacks);
            case "furnace" -> cook(p, FurnaceRecipe.class, stacks);
            case "blasting" -> cook(p, BlastingRecipe.class, stacks);
            case "smoking" -> cook(p, SmokingRecipe.class, stacks);
            case "campfire" -> cook(p, CampfireRecipe.class, stacks);
            case "stonecutter" -> stonecutter(p, stacks);
            case "smithing" -> smithing(p, stacks);
            case "anvil" -> anvil(p, stacks);
            case "grindstone" -> grindstone(p, stacks);
            case "brewing" -> brewing(p, stacks);
            default -> throw new IllegalArgumentException("Unknown station " + station);
        };
        List<String> shown = new ArrayList<>();
        for (ItemStack result : results) {
            if (result != null && !result.getType().isAir() && result.getAmount() > 0) shown.add(Inventory.describe(result));
        }
        Client.show(p.getName(), "craft", station + " -> " + (shown.isEmpty() ? "nothing" : String.join(", ", shown)));
    }

    private static ItemStack stack(String token) {
        if (token.equals("-")) return null;
        if (token.startsWith("openitems:")) return custom(token.substring(10));
        if (token.startsWith("potion:")) {
            // A bottle of that base potion type, e.g. potion:water, written as in the plugin's recipes.
            ItemStack potion = new ItemStack(Material.POTION);
            PotionMeta meta = (PotionMeta) potion.getItemMeta();
            meta.setBasePotionType(PotionType.valueOf(token.substring(7).toUpperCase(Locale.ROOT)));
            potion.setItemMeta(meta);
            return potion;
        }
        Material material = Material.matchMaterial(token);
        if (material == null) throw new IllegalArgumentException("Unknown material " + token);
        return new ItemStack(material);
    }

    // Asks the loaded OpenItems plugin for one of its items: items().get(id).create(1), through reflection.
    private static ItemStack custom(String id) {
        Object plugin = Bukkit.getPluginManager().getPlugin("OpenItems");
        if (plugin == null) throw new IllegalArgumentException("OpenItems is not loaded");
        try {
            Object registry = plugin.getClass().getMethod("items").invoke(plugin);
            Optional<?> definition = (Optional<?>) registry.getClass().getMethod("get", String.class).invoke(registry, id);
            if (definition.isEmpty()) throw new IllegalArgumentException("Unknown item openitems:" + id);
            Object value = definition.get();
            return (ItemStack) value.getClass().getMethod("create", int.class).invoke(value, 1);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create openitems:" + id, e);
        }
    }

    private static ItemStack at(List<ItemStack> stacks, int index) {
        return index < stacks.size() ? stacks.get(index) : null;
    }

    private static boolean cancelled(Event event) {
        Bukkit.getPluginManager().callEvent(event);
        return ((Cancellable) event).isCancelled();
    }

    /**
     * Station events get the block at the player's feet, not a furnace, brewing stand or other
     * station block.
     */
    private static Block block(Player p) {
        return p.getLocation().getBlock();
    }

    private static <T extends Recipe> List<T> recipes(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Iterator<Recipe> it = Bukkit.getServer().recipeIterator(); it.hasNext(); ) {
            Recipe recipe = it.next();
            if (type.isInstance(recipe)) found.add(type.cast(recipe));
        }
        return found;
    }

    private static boolean accepts(RecipeChoice choice, ItemStack item) {
        return item != null && choice != null && choice.test(item);
    }

    private static List<ItemStack> table(Player p, List<ItemStack> stacks) {
        if (stacks.size() != 9) throw new IllegalArgumentException("A table needs 9 cells (- for empty)");
        CraftingInventory inventory = new CraftingInventory(null, 10);
        for (int i = 0; i < 9; i++) inventory.setItem(i + 1, stacks.get(i));
        ItemStack[] grid = inventory.getMatrix();
        Recipe match = null;
        for (Recipe recipe : recipes(Recipe.class)) {
            if (recipe instanceof ShapedRecipe shaped && shaped(grid, shaped)
                || recipe instanceof ShapelessRecipe shapeless && shapeless(grid, shapeless)) {
                match = recipe;
                break;
            }
        }
        inventory.setRecipe(match);
        inventory.setResult(match == null ? null : match.getResult());
        InventoryView view = new InventoryView(inventory, p.getInventory(), p);
        Bukkit.getPluginManager().callEvent(new PrepareItemCraftEvent(inventory, view, false));
        ItemStack result = inventory.getResult();
        if (result == null || match == null) return List.of();
        result = result.clone();
        // Only the event fires: no ingredients are consumed and the player gets nothing, unlike
        // taking a result from a real crafting table.
        if (cancelled(new CraftItemEvent(match, view, InventoryType.SlotType.RESULT, 0, ClickType.LEFT,
            InventoryAction.PICKUP_ALL))) return List.of();
        return List.of(result);
    }

    private static boolean shaped(ItemStack[] grid, ShapedRecipe recipe) {
        String[] shape = recipe.getShape();
        Map<Character, RecipeChoice> choices = recipe.getChoiceMap();
        int width = shape[0].length();
        for (int oy = 0; oy <= 3 - shape.length; oy++) {
            for (int ox = 0; ox <= 3 - width; ox++) {
                for (boolean mirror : new boolean[] {false, true}) {
                    boolean fits = true;
                    for (int y = 0; y < 3 && fits; y++) {
                        for (int x = 0; x < 3 && fits; x++) {
                            int sx = x - ox;
                            int sy = y - oy;
                            char c = sy >= 0 && sy < shape.length && sx >= 0 && sx < width
                                ? shape[sy].charAt(mirror ? width - 1 - sx : sx) : ' ';
                            ItemStack item = grid[y * 3 + x];
                            fits = c == ' ' ? item == null : accepts(choices.get(c), item);
                        }
                    }
                    if (fits) return true;
                }
            }
        }
        return false;
    }

    private static boolean shapeless(ItemStack[] grid, ShapelessRecipe recipe) {
        List<ItemStack> items = Arrays.stream(grid).filter(item -> item != null).toList();
        List<RecipeChoice> choices = recipe.getChoiceList();
        return items.size() == choices.size() && assign(items, choices, new boolean[choices.size()], 0);
    }

    private static boolean assign(List<ItemStack> items, List<RecipeChoice> choices, boolean[] used, int i) {
        if (i == items.size()) return true;
        for (int j = 0; j < choices.size(); j++) {
            if (used[j] || !accepts(choices.get(j), items.get(i))) continue;
            used[j] = true;
            if (assign(items, choices, used, i + 1)) return true;
            used[j] = false;
        }
        return false;
    }

    /** Cookers: the input, then an optional fuel (not for campfires). */
    private static List<ItemStack> cook(Player p, Class<? extends CookingRecipe<?>> type, List<ItemStack> stacks) {
        ItemStack input = at(stacks, 0);
        ItemStack fuel = at(stacks, 1);
        if (input == null) throw new IllegalArgumentException("Give the item to cook");
        // Any item counts as fuel, with a fixed burn time of 1600 ticks (coal's), and cooking goes
        // ahead without fuel too; a furnace burns only fuels, each for its own time, and cooks
        // only while lit.
        if (fuel != null && type != CampfireRecipe.class && cancelled(new FurnaceBurnEvent(block(p), fuel, 1600))) {
            return List.of();
        }
        for (CookingRecipe<?> recipe : recipes(type)) {
            if (!accepts(recipe.getInputChoice(), input)) continue;
            BlockCookEvent event = new BlockCookEvent(block(p), input, recipe.getResult(), recipe);
            return cancelled(event) ? List.of() : Arrays.asList(event.getResult());
        }
        return List.of();
    }

    private static List<ItemStack> stonecutter(Player p, List<ItemStack> stacks) {
        ItemStack input = at(stacks, 0);
        StonecutterInventory inventory = new StonecutterInventory(null);
        inventory.setItem(0, input);
        for (StonecuttingRecipe recipe : recipes(StonecuttingRecipe.class)) {
            if (!accepts(recipe.getInputChoice(), input)) continue;
            // The first recipe in iterator order that takes the input is chosen for the player,
            // who in the game picks one from all that match.
            if (cancelled(new PlayerStonecutterRecipeSelectEvent(p, inventory, recipe))) return List.of();
            return List.of(recipe.getResult());
        }
        return List.of();
    }

    /** Smithing: template, base, addition. */
    private static List<ItemStack> smithing(Player p, List<ItemStack> stacks) {
        SmithingInventory inventory = new SmithingInventory(null);
        for (int i = 0; i < 3; i++) inventory.setItem(i, at(stacks, i));
        ItemStack result = null;
        for (SmithingRecipe recipe : recipes(SmithingRecipe.class)) {
            RecipeChoice template = recipe instanceof SmithingTransformRecipe transform ? transform.getTemplate()
                : recipe instanceof SmithingTrimRecipe trim ? trim.getTemplate() : null;
            if (accepts(template, inventory.getInputTemplate()) && accepts(recipe.getBase(), inventory.getInputEquipment())
                && accepts(recipe.getAddition(), inventory.getInputMineral())) {
                inventory.setRecipe(recipe);
                // A trim yields the base item unchanged and a transform the recipe's plain result;
                // the game puts the trim on the armour, and a transform keeps the base's data such
                // as enchantments.
                result = recipe instanceof SmithingTrimRecipe ? inventory.getInputEquipment().clone() : recipe.getResult();
                break;
            }
        }
        inventory.setResult(result);
        PrepareSmithingEvent event = new PrepareSmithingEvent(new InventoryView(inventory, p.getInventory(), p), result);
        Bukkit.getPluginManager().callEvent(event);
        return Arrays.asList(event.getResult());
    }

    /** Anvil: left and right; the stand-in has no vanilla anvil results, only what listeners set. */
    private static List<ItemStack> anvil(Player p, List<ItemStack> stacks) {
        AnvilInventory inventory = new AnvilInventory(null);
        inventory.setItem(0, at(stacks, 0));
        inventory.setItem(1, at(stacks, 1));
        PrepareAnvilEvent event = new PrepareAnvilEvent(new AnvilView(inventory, p.getInventory(), p), null);
        Bukkit.getPluginManager().callEvent(event);
        return Arrays.asList(event.getResult());
    }

    /** Grindstone: two slots; the plain result is the single item type put in, as one item. */
    private static List<ItemStack> grindstone(Player p, List<ItemStack> stacks) {
        GrindstoneInventory inventory = new GrindstoneInventory(null);
        inventory.setItem(0, at(stacks, 0));
        inventory.setItem(1, at(stacks, 1));
        ItemStack first = inventory.getItem(0);
        ItemStack second = inventory.getItem(1);
        ItemStack result = null;
        // Any item type passes and the result is a fresh item with no damage or enchantments; a
        // grindstone only takes items it can repair or disenchant and keeps curses.
        if (first == null ^ second == null || first != null && first.getType() == second.getType()) {
            result = new ItemStack((first != null ? first : second).getType());
        }
        PrepareGrindstoneEvent event = new PrepareGrindstoneEvent(new InventoryView(inventory, p.getInventory(), p), result);
        Bukkit.getPluginManager().callEvent(event);
        return Arrays.asList(event.getResult());
    }

    /** Brewing: the ingredient, up to three bottles (- for empty) and an optional fuel as fifth item. */
    private static List<ItemStack> brewing(Player p, List<ItemStack> stacks) {
        BrewerInventory inventory = new BrewerInventory(null);
        inventory.setItem(3, at(stacks, 0));
        for (int i = 0; i < 3; i++) inventory.setItem(i, at(stacks, i + 1));
        inventory.setItem(4, at(stacks, 4));
        ItemStack ingredient = inventory.getIngredient();
        ItemStack fuel = inventory.getItem(4);
        // Any item counts as fuel, always worth 20; a brewing stand takes only blaze powder, which
        // gives 20.
        if (fuel != null && cancelled(new BrewingStandFuelEvent(block(p), fuel, 20))) return List.of();
        if (ingredient == null) return List.of();
        List<PotionMix> mixes = new ArrayList<>(Bukkit.getPotionBrewer().getPotionMixes());
        List<ItemStack> results = new ArrayList<>();
        boolean[] mixed = new boolean[3];
        for (int slot = 0; slot < 3; slot++) {
            ItemStack bottle = inventory.getItem(slot);
            ItemStack result = bottle;
            for (PotionMix mix : mixes) {
                if (accepts(mix.getInput(), bottle) && accepts(mix.getIngredient(), ingredient)) {
                    result = mix.getResult();
                    mixed[slot] = true;
                    break;
                }
            }
            results.add(result);
        }
        if (results.stream().allMatch(item -> item == null)) return List.of();
        // The fuel level is always 20, whatever fuel was given or whether any was; a stand reports
        // the fuel it has left.
        BrewEvent event = new BrewEvent(block(p), inventory, results, 20);
        if (cancelled(event)) return List.of();
        List<ItemStack> brewed = new ArrayList<>();
        for (int slot = 0; slot < 3; slot++) if (mixed[slot]) brewed.add(event.getResults().get(slot));
        return brewed;
    }
}
