/*
 * Builds custom recipes from each item's configuration, registers them with the server, and guards
 * the vanilla stations so that custom items are consumed only where an installed recipe accepts
 * them. load parses the 'recipe' section and the 'recipes' list of every item into Bukkit recipes
 * or into the local Anvil and Brewing records. install then registers them: brewing recipes become
 * potion mixes, and anvil recipes are only recorded. If any registration fails, install rolls back
 * to the previous set. The event handlers use the installed keys and the active list: crafting is
 * rechecked through RecipeMatcher, while cooking, fuel, anvil, grindstone, smithing, brewing and
 * stonecutter events are cancelled or emptied when a custom item would be used outside a matching
 * recipe.
 */
package dev.openitems;

import io.papermc.paper.event.player.PlayerStonecutterRecipeSelectEvent;
import io.papermc.paper.potion.PotionMix;
import io.papermc.paper.registry.RegistryAccess;
import io.papermc.paper.registry.RegistryKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import org.bukkit.Bukkit;
import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockCookEvent;
import org.bukkit.event.inventory.BrewEvent;
import org.bukkit.event.inventory.BrewingStandFuelEvent;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.FurnaceBurnEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.inventory.PrepareGrindstoneEvent;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.inventory.PrepareSmithingEvent;
import org.bukkit.inventory.BlastingRecipe;
import org.bukkit.inventory.CampfireRecipe;
import org.bukkit.inventory.FurnaceRecipe;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.ShapelessRecipe;
import org.bukkit.inventory.SmithingRecipe;
import org.bukkit.inventory.SmithingTransformRecipe;
import org.bukkit.inventory.SmithingTrimRecipe;
import org.bukkit.inventory.SmokingRecipe;
import org.bukkit.inventory.StonecuttingRecipe;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.inventory.meta.trim.TrimPattern;
import org.bukkit.potion.PotionType;

final class RecipeManager implements Listener {
    /**
     * Anvil recipe the server never sees: install only records its key, and the anvil handler
     * matches it against the two input slots and charges its levels.
     */
    record Anvil(NamespacedKey key, ItemStack output, RecipeChoice left, RecipeChoice right, int levels) implements Recipe, Keyed {
        public NamespacedKey getKey() { return key; }
        /**
         * Returns a copy, so a result placed into an anvil cannot alter the stored output.
         */
        public ItemStack getResult() { return output.clone(); }
    }

    /**
     * Brewing recipe that is registered as a PotionMix; the brew handler also tests its input and
     * ingredient choices directly to decide whether custom items may be brewed.
     */
    record Brewing(NamespacedKey key, ItemStack output, RecipeChoice input, RecipeChoice ingredient) implements Recipe, Keyed {
        public NamespacedKey getKey() { return key; }
        public ItemStack getResult() { return output.clone(); }

        /**
         * Builds a new PotionMix under the recipe's own key, so both install and its rollback can
         * register it, and clear can remove it by that key.
         */
        PotionMix mix() {
            return new PotionMix(key, output, input, ingredient);
        }
    }

    private final OpenItems plugin;
    /**
     * Keys of the potion mixes added to the server's brewer; clear removes them and then empties
     * the set.
     */
    private final Set<NamespacedKey> potionMixes = new HashSet<>();
    /**
     * For each player, the anvil maximum repair cost from before a custom anvil recipe raised it.
     * It is restored once no custom recipe matches, and dropped when the player closes an
     * inventory.
     */
    private final Map<UUID, Integer> anvilMaximums = new HashMap<>();
    /**
     * Keys of every recipe that install put in place, anvil and brewing ones included;
     * registered() uses this set to tell these recipes apart from all others.
     */
    private final Set<NamespacedKey> installed = new HashSet<>();
    /**
     * Recipes from the last successful install, held as an immutable list; the anvil and brewing
     * handlers scan it in order.
     */
    private List<Recipe> active = List.of();

    RecipeManager(OpenItems plugin) {
        this.plugin = plugin;
    }

    /**
     * Gathers the recipe specs of every item and parses them in order, so the nth spec of an item
     * gets index n in its key. The first failure stops loading with a message naming the item and
     * the 1-based spec number. Nothing is registered here; the returned list is meant for install.
     */
    List<Recipe> load(ItemRegistry.Loaded loaded) {
        List<Recipe> result = new ArrayList<>();
        for (ItemRegistry.Definition item : loaded.items().values()) {
            ConfigurationSection source = loaded.sources().get(item.id());
            List<ConfigurationSection> specs = new ArrayList<>();
            // The single 'recipe' section comes first, then each map from the 'recipes' list; for
            // example, an item with both gets keys id/recipe/0 and id/recipe/1.
            if (source.isConfigurationSection("recipe")) specs.add(source.getConfigurationSection("recipe"));
            for (Map<?, ?> map : source.getMapList("recipes")) {
                // Each list entry is wrapped in a throwaway YAML section, so parse can read it
                // with the same getters as a real section.
                specs.add(new org.bukkit.configuration.file.YamlConfiguration().createSection("recipe", map));
            }
            for (int i = 0; i < specs.size(); i++) {
                try {
                    result.add(parse(item, specs.get(i), i, loaded.items()));
                } catch (Exception e) {
                    throw new IllegalArgumentException(
                        "Recipe " + item.id() + " #" + (i + 1) + ": " + e.getMessage(), e
                    );
                }
            }
        }
        return List.copyOf(result);
    }

    private Recipe parse(
        ItemRegistry.Definition item,
        ConfigurationSection spec,
        int index,
        Map<String, ItemRegistry.Definition> items
    ) {
        // The key joins the plugin namespace, the item id and the spec index, so each spec of an
        // item gets its own key, and the key stays the same across loads while the spec order is
        // unchanged.
        NamespacedKey key = new NamespacedKey(plugin, item.id() + "/recipe/" + index);
        int amount = spec.getInt("amount", 1);
        // The amount must fit in one stack of the item; for example, with a maximum stack size of
        // 16, an amount of 17 is rejected, and so is 0.
        if (amount < 1 || amount > item.template().getMaxStackSize()) {
            throw new IllegalArgumentException("Invalid output amount");
        }
        ItemStack output = item.create(amount);
        // The type defaults to shaped and is compared in lower case, so 'Shaped' and 'SHAPED' both
        // select it.
        String type = spec.getString("type", "shaped").toLowerCase(Locale.ROOT);
        if (type.equals("shaped")) {
            List<String> shape = spec.getStringList("shape");
            // Rows must be 1 to 3 in number, 1 to 3 long and all the same length, and at least one
            // row must hold a non-space symbol; for example, ['AB', 'C'] fails because its rows
            // differ in length.
            if (shape.isEmpty() || shape.size() > 3 || shape.getFirst().isEmpty()
                || shape.getFirst().length() > 3 || shape.stream().anyMatch(row -> row.length() != shape.getFirst().length())
                || shape.stream().allMatch(String::isBlank)) {
                throw new IllegalArgumentException("Shape must be a non-empty rectangle up to 3x3");
            }
            ShapedRecipe recipe = new ShapedRecipe(key, output).shape(shape.toArray(String[]::new));
            ConfigurationSection ingredients = Objects.requireNonNull(
                spec.getConfigurationSection("ingredients"),
                "Missing ingredients mapping"
            );
            // Every non-space character of the shape gets an ingredient, and a space stays empty;
            // a symbol missing from the mapping is looked up as an empty string.
            Set<Character> symbols = new HashSet<>();
            shape.forEach(row -> row.chars().filter(c -> c != ' ').forEach(c -> symbols.add((char) c)));
            for (char symbol : symbols) {
                recipe.setIngredient(symbol, choice(ingredients.getString(String.valueOf(symbol), ""), items));
            }
            return recipe;
        }
        if (type.equals("shapeless")) {
            List<String> list = spec.getStringList("ingredients");
            // Between 1 and 9 ingredient strings, the number of slots in a crafting table grid.
            if (list.isEmpty() || list.size() > 9) {
                throw new IllegalArgumentException("Shapeless recipes need 1..9 ingredients");
            }
            ShapelessRecipe recipe = new ShapelessRecipe(key, output);
            for (String value : list) recipe.addIngredient(choice(value, items));
            return recipe;
        }
        // Both smithing types read template, base and addition. The trim type ignores the output
        // and amount, and instead needs a trim pattern from the registry, which defaults to
        // minecraft:sentry.
        if (type.equals("smithing") || type.equals("smithing-trim")) {
            RecipeChoice template = choice(spec.getString("template", ""), items);
            RecipeChoice base = choice(spec.getString("base", ""), items);
            RecipeChoice addition = choice(spec.getString("addition", ""), items);
            if (type.equals("smithing")) {
                return new SmithingTransformRecipe(key, output, template, base, addition, false);
            }
            // fromString gives null for a malformed key and the registry lookup gives null for an
            // unknown one; both end in 'Unknown trim pattern'.
            NamespacedKey patternKey = NamespacedKey.fromString(spec.getString("pattern", "minecraft:sentry"));
            TrimPattern pattern = patternKey == null ? null
                : RegistryAccess.registryAccess().getRegistry(RegistryKey.TRIM_PATTERN).get(patternKey);
            if (pattern == null) throw new IllegalArgumentException("Unknown trim pattern");
            return new SmithingTrimRecipe(key, template, base, addition, pattern, true);
        }
        if (type.equals("anvil")) {
            int levels = spec.getInt("levels", 1);
            // The anvil handler later sets the view's maximum to levels + 1, so the cost it
            // charges always stays below the maximum.
            if (levels < 1 || levels > 1_000) throw new IllegalArgumentException("Anvil levels must be 1..1000");
            return new Anvil(
                key,
                output,
                choice(spec.getString("left", ""), items),
                choice(spec.getString("right", ""), items),
                levels
            );
        }
        if (type.equals("brewing")) {
            return new Brewing(
                key,
                output,
                choice(spec.getString("input", ""), items),
                choice(spec.getString("ingredient", ""), items)
            );
        }
        // Every other type is treated as a cooking or stonecutting type. The input, time and
        // experience are read and checked before the switch, even for stonecutting, which uses
        // neither time nor experience.
        RecipeChoice input = choice(spec.getString("input", ""), items);
        // The default time is 600 ticks for campfire and 200 ticks for every other type; the upper
        // limit works out to 20*60*1000 = 1,200,000 ticks.
        int time = spec.getInt("time", type.equals("campfire") ? 600 : 200);
        float experience = (float) spec.getDouble("experience", 0.0);
        // isFinite rejects NaN and infinities before the range check of 0 to 1000.
        if (time < 1 || time > 20 * 60 * 1_000 || !Float.isFinite(experience)
            || experience < 0 || experience > 1_000) {
            throw new IllegalArgumentException("Invalid cooking time/experience");
        }
        return switch (type) {
            case "smelting" -> new FurnaceRecipe(key, output, input, experience, time);
            case "blasting" -> new BlastingRecipe(key, output, input, experience, time);
            case "smoking" -> new SmokingRecipe(key, output, input, experience, time);
            case "campfire" -> new CampfireRecipe(key, output, input, experience, time);
            case "stonecutting" -> new StonecuttingRecipe(key, output, input);
            // An unknown type fails only here, after its input has been parsed, so a bad
            // ingredient name is reported before a bad type.
            default -> throw new IllegalArgumentException("Unknown recipe type " + type);
        };
    }

    /**
     * Turns one ingredient string into a predicate choice with a display item. 'potion:<type>'
     * matches plain potions of that base type, 'openitems:<id>' matches items that the item
     * registry identifies as that id, and any other string must name a real item material that is
     * not air. Potion and material choices exclude custom items, so a custom item never counts as
     * a vanilla ingredient.
     */
    private RecipeChoice choice(String value, Map<String, ItemRegistry.Definition> items) {
        if (value.startsWith("potion:")) {
            // valueOf throws for an unknown name; for example, 'potion:swiftness' looks up
            // SWIFTNESS, and a failure is reported by load with the item and the spec number.
            PotionType type = PotionType.valueOf(value.substring(7).toUpperCase(Locale.ROOT));
            // The display potion only sets what the choice shows; matching is done by the
            // predicate below.
            ItemStack display = new ItemStack(Material.POTION);
            PotionMeta meta = (PotionMeta) display.getItemMeta();
            meta.setBasePotionType(type);
            display.setItemMeta(meta);
            return RecipeChoice.predicateChoice(stack -> {
                if (stack == null || stack.getType() != Material.POTION || custom(stack)) return false;
                return stack.getItemMeta() instanceof PotionMeta potion
                    && potion.getBasePotionType() == type;
            }, display);
        }
        if (value.startsWith("openitems:")) {
            // substring(10) strips the 'openitems:' prefix; the lookup covers every loaded item,
            // including the one whose recipe is being parsed.
            ItemRegistry.Definition item = items.get(value.substring(10));
            if (item == null) throw new IllegalArgumentException("Unknown ingredient " + value);
            return RecipeChoice.predicateChoice(stack -> item.id().equals(plugin.items().identify(stack)), item.create(1));
        }
        Material material = Material.matchMaterial(value);
        if (material == null || !material.isItem() || material.isAir()) {
            throw new IllegalArgumentException("Invalid ingredient " + value);
        }
        return RecipeChoice.predicateChoice(
            stack -> stack != null && stack.getType() == material && !custom(stack),
            new ItemStack(material)
        );
    }

    List<Recipe> active() {
        return active;
    }

    /**
     * Removes everything that is currently installed, then registers each recipe in turn. Keys are
     * recorded as each one succeeds, so after a partial install clear removes exactly what got in.
     * On any runtime failure the previous list is registered again and the error is rethrown.
     */
    void install(List<Recipe> recipes) {
        List<Recipe> previous = active;
        clear();
        try {
            for (Recipe recipe : recipes) {
                // The cast holds for everything parse builds: both local records and all the
                // Bukkit recipe types it creates are Keyed.
                NamespacedKey key = ((Keyed) recipe).getKey();
                if (recipe instanceof Brewing brewing) {
                    Bukkit.getPotionBrewer().addPotionMix(brewing.mix());
                    potionMixes.add(brewing.key());
                } else if (!(recipe instanceof Anvil) && !Bukkit.addRecipe(recipe)) {
                    throw new IllegalStateException("Recipe registration failed: " + key);
                }
                installed.add(key);
            }
            // active is set only after every recipe has registered; until then it stays the empty
            // list left by clear().
            active = List.copyOf(recipes);
        } catch (RuntimeException error) {
            // Roll back to the previously installed set before rethrowing
            clear();
            // In the rollback, a previous recipe that fails to register again is skipped rather
            // than thrown, so the original error is the one rethrown.
            for (Recipe recipe : previous) {
                if (recipe instanceof Brewing brewing) {
                    Bukkit.getPotionBrewer().addPotionMix(brewing.mix());
                    potionMixes.add(brewing.key());
                    installed.add(brewing.key());
                } else if (recipe instanceof Anvil || Bukkit.addRecipe(recipe)) {
                    installed.add(((Keyed) recipe).getKey());
                }
            }
            active = previous;
            throw error;
        }
    }

    /**
     * Removes potion mixes by key and every recorded key from the server's recipes, then empties
     * both sets and active.
     */
    void clear() {
        potionMixes.forEach(key -> Bukkit.getPotionBrewer().removePotionMix(key));
        potionMixes.clear();
        installed.forEach(Bukkit::removeRecipe);
        installed.clear();
        active = List.of();
    }

    /**
     * An item counts as custom whenever the item registry gives it a non-null id.
     */
    private boolean custom(ItemStack item) {
        return plugin.items().identify(item) != null;
    }

    private boolean empty(ItemStack item) {
        return item == null || item.getType().isAir();
    }

    /**
     * True only for keys put in place by install; vanilla recipes, those of other plugins and null
     * all give false.
     */
    private boolean registered(Recipe recipe) {
        return recipe instanceof Keyed keyed && installed.contains(keyed.getKey());
    }

    /**
     * Wraps a choice so that empty slots never match; a MaterialChoice additionally rejects custom
     * items, while the choices built by choice() do their own exclusion.
     */
    private Predicate<ItemStack> predicate(RecipeChoice choice) {
        return item -> !empty(item) && choice.test(item)
            && !(choice instanceof RecipeChoice.MaterialChoice && custom(item));
    }

    /**
     * Decides whether the crafting grid may produce the recipe the server selected.
     */
    private boolean allowed(Recipe recipe, ItemStack[] matrix) {
        // Vanilla recipes must not consume custom items
        if (!registered(recipe)) return Arrays.stream(matrix).noneMatch(this::custom);
        // For a recipe installed here, the server's match is rechecked with predicate, which
        // applies this class's stricter rules on empty slots and custom items.
        List<ItemStack> grid = Arrays.asList(matrix);
        if (recipe instanceof ShapedRecipe shaped) {
            Map<Character, Predicate<ItemStack>> choices = new HashMap<>();
            shaped.getChoiceMap().forEach((key, value) -> {
                if (value != null) choices.put(key, predicate(value));
            });
            // A 4-slot matrix is the player's 2x2 grid; any other size is treated as the 3x3 table
            // grid.
            return RecipeMatcher.shaped(grid, matrix.length == 4 ? 2 : 3, shaped.getShape(), choices, this::empty);
        }
        if (recipe instanceof ShapelessRecipe shapeless) {
            return RecipeMatcher.shapeless(
                grid.stream().filter(item -> !empty(item)).toList(),
                shapeless.getChoiceList().stream().map(this::predicate).toList()
            );
        }
        // Any other recipe type that this class installed is refused in a crafting grid.
        return false;
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void prepare(PrepareItemCraftEvent e) {
        // Runs at HIGHEST priority, after lower-priority listeners have run, and clears only the
        // result preview, not the grid.
        if (!allowed(e.getRecipe(), e.getInventory().getMatrix())) {
            e.getInventory().setResult(null);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void craft(CraftItemEvent e) {
        // The same check is repeated on the actual craft, so the craft is cancelled even when the
        // preview was not cleared.
        if (!allowed(e.getRecipe(), e.getInventory().getMatrix())) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void cook(BlockCookEvent e) {
        // A custom source may cook only in a registered recipe whose input choice accepts it; a
        // registered recipe also refuses any source that its own choice rejects.
        if (custom(e.getSource()) && (!registered(e.getRecipe())
            || !predicate(e.getRecipe().getInputChoice()).test(e.getSource()))) {
            e.setCancelled(true);
        } else if (registered(e.getRecipe())
            && !predicate(e.getRecipe().getInputChoice()).test(e.getSource())) {
            e.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void fuel(FurnaceBurnEvent e) {
        // Custom items never burn as furnace fuel.
        if (custom(e.getFuel())) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void anvil(PrepareAnvilEvent e) {
        ItemStack left = e.getInventory().getItem(0);
        ItemStack right = e.getInventory().getItem(1);
        // The first Anvil recipe in active order that accepts both slots wins. The right slot must
        // hold a non-empty item, because predicate rejects empty slots.
        for (Recipe recipe : active) {
            if (!(recipe instanceof Anvil anvil)) continue;
            // The left slot must hold exactly one item; for example, two swords stacked on the
            // left never match a custom recipe.
            if (!empty(left) && left.getAmount() == 1 && predicate(anvil.left()).test(left)
                && predicate(anvil.right()).test(right)) {
                // Remember the original maximum so it can be restored once no custom recipe applies
                anvilMaximums.putIfAbsent(
                    e.getView().getPlayer().getUniqueId(),
                    e.getView().getMaximumRepairCost()
                );
                e.setResult(anvil.getResult());
                // The maximum is set one above the cost so that the anvil accepts it: levels 40
                // gives a maximum of 41 and a cost of 40, and one item is taken from the right
                // slot.
                e.getView().setMaximumRepairCost(anvil.levels() + 1);
                e.getView().setRepairCost(anvil.levels());
                e.getView().setRepairItemCountCost(1);
                return;
            }
        }
        // No custom recipe applied, so the saved maximum is restored if there is one, and a
        // vanilla result that would use a custom item is cleared.
        Integer previousMaximum = anvilMaximums.remove(e.getView().getPlayer().getUniqueId());
        if (previousMaximum != null) e.getView().setMaximumRepairCost(previousMaximum);
        if (custom(left) || custom(right)) e.setResult(null);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void grindstone(PrepareGrindstoneEvent e) {
        // A custom item in either grindstone input always clears the result.
        if (custom(e.getInventory().getItem(0)) || custom(e.getInventory().getItem(1))) {
            e.setResult(null);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void smithing(PrepareSmithingEvent e) {
        // A registered smithing recipe has all three slots rechecked with predicate. With any
        // other recipe, or none, a custom item in any of the first three slots clears the result.
        Recipe selected = e.getInventory().getRecipe();
        if (registered(selected) && selected instanceof SmithingRecipe recipe) {
            RecipeChoice template = recipe instanceof SmithingTransformRecipe transform
                ? transform.getTemplate() : ((SmithingTrimRecipe) recipe).getTemplate();
            if (!predicate(template).test(e.getInventory().getInputTemplate())
                || !predicate(recipe.getBase()).test(e.getInventory().getInputEquipment())
                || !predicate(recipe.getAddition()).test(e.getInventory().getInputMineral())) {
                e.setResult(null);
            }
            return;
        }
        for (int i = 0; i < 3; i++) if (custom(e.getInventory().getItem(i))) {
            e.setResult(null);
            return;
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void brewing(BrewEvent e) {
        ItemStack ingredient = e.getContents().getIngredient();
        boolean customIngredient = custom(ingredient);
        boolean anyMatched = false;
        for (int slot = 0; slot < 3; slot++) {
            ItemStack input = e.getContents().getItem(slot);
            if (empty(input)) continue;
            boolean matched = false;
            for (Recipe recipe : active) {
                if (recipe instanceof Brewing brewing && predicate(brewing.input()).test(input)
                    && predicate(brewing.ingredient()).test(ingredient)) {
                    matched = anyMatched = true;
                    break;
                }
            }
            if ((custom(input) || customIngredient) && !matched) {
                e.setCancelled(true);
                return;
            }
        }
        // A custom ingredient also cancels the brew when no bottle matched, for example when all
        // three bottle slots are empty.
        if (customIngredient && !anyMatched) e.setCancelled(true);
    }

    @EventHandler
    public void closeAnvil(org.bukkit.event.inventory.InventoryCloseEvent e) {
        // Runs on every inventory close, not only anvils, and drops the saved maximum without
        // restoring it.
        anvilMaximums.remove(e.getPlayer().getUniqueId());
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void brewingFuel(BrewingStandFuelEvent e) {
        // Custom items never fuel a brewing stand.
        if (custom(e.getFuel())) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void stonecut(PlayerStonecutterRecipeSelectEvent e) {
        ItemStack input = e.getStonecutterInventory().getInputItem();
        // This applies the same rule as cook: a custom input needs a registered recipe whose
        // choice accepts it, and a registered recipe refuses any input its choice rejects.
        if (custom(input) && (!registered(e.getStonecuttingRecipe())
            || !predicate(e.getStonecuttingRecipe().getInputChoice()).test(input))) {
            e.setCancelled(true);
        } else if (registered(e.getStonecuttingRecipe())
            && !predicate(e.getStonecuttingRecipe().getInputChoice()).test(input)) {
            e.setCancelled(true);
        }
    }
}
