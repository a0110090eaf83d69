/*
 * Loads custom item definitions from YAML files and keeps the current set for lookup. Each entry
 * under an "items" section becomes a Definition: a configured ItemStack template plus optional
 * use, furniture, block and equipment settings. load reads items.yml and every .yml or .yaml file
 * under an items subdirectory, runs each entry through parse, and returns the results without
 * touching live state. install then swaps them in as the map read by ids, get and definitions.
 * Every template stores its ID in persistent data under a plugin-scoped key, which identify reads
 * back from any stack.
 */
package dev.openitems;

import io.papermc.paper.datacomponent.DataComponentTypes;
import io.papermc.paper.datacomponent.item.Consumable;
import io.papermc.paper.datacomponent.item.consumable.ItemUseAnimation;
import io.papermc.paper.registry.RegistryAccess;
import io.papermc.paper.registry.RegistryKey;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Stream;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.EquipmentSlotGroup;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemRarity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.inventory.meta.components.FoodComponent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionType;

/** Item registry with stable IDs and cloned template stacks. */
public final class ItemRegistry {
    /**
     * Plugin-namespaced "item_id" key. parse writes it into every template's persistent data, so
     * every stack cloned from a template carries its ID for identify to read.
     */
    private final NamespacedKey identity;

    /**
     * asset is the equippable model location; humanoid and leggings are texture locations, either
     * of which may be blank but, as parse checks, not both.
     */
    public record Equipment(String asset, String humanoid, String leggings) {
    }

    /**
     * breakTicks lies in 1..12000 with a default of 40; tool is lowercased and is one of any,
     * pickaxe, axe, shovel or hoe.
     */
    public record BlockSpec(int breakTicks, String tool) {
    }

    /**
     * parse keeps width, height and scale in 0.1..8, seatHeight in -1..8 with negatives meaning no
     * seat, storageRows in 0..6 and light in 0..15, and never allows both a seat and storage.
     */
    public record Furniture(float width, float height, float scale, double seatHeight, int storageRows, int light) {
    }

    /**
     * Blank strings mean the field is unset. duration is 1..1200000 with a default of 100,
     * amplifier is 0..255, and cooldown is 0..86400.
     */
    public record UseAction(String message, String sound, String effect, int duration, int amplifier, double cooldown,
                            boolean consume, String permission) {
    }

    /**
     * action, furniture, block and equipment are null when their config section is absent.
     */
    public record Definition(String id, String texture, ItemStack template, UseAction action, Furniture furniture,
                             boolean handheld, BlockSpec block, Equipment equipment) {
        public Definition {
            // Storing a clone means later changes to the stack passed in do not reach the stored
            // template.
            template = template.clone();
        }

        public ItemStack create(int amount) {
            // The template is cloned before the amount is set, so the shared template keeps its
            // own amount; amount itself is not range-checked here.
            ItemStack stack = template.clone();
            stack.setAmount(amount);
            return stack;
        }

        @Override
        public ItemStack template() {
            // The accessor returns a copy, so callers can edit the result without changing later
            // create results.
            return template.clone();
        }
    }

    /**
     * Both maps are keyed by item ID in sorted order and wrapped as unmodifiable views; sources
     * keeps each entry's raw config section.
     */
    record Loaded(Map<String, Definition> items, Map<String, ConfigurationSection> sources) {
    }

    /**
     * volatile makes a map installed on one thread visible to readers on others; until install
     * runs, lookups see an empty map.
     */
    private volatile Map<String, Definition> items = Map.of();

    ItemRegistry(OpenItems plugin) {
        this.identity = new NamespacedKey(plugin, "item_id");
    }

    /**
     * Builds maps only and installs nothing. Any failure throws before a result exists, so the
     * installed items stay as they were.
     */
    Loaded load(Path folder) throws Exception {
        List<Path> files = new ArrayList<>();
        // items.yml is always read first. If it does not exist, toRealPath below throws, so load
        // fails.
        files.add(folder.resolve("items.yml"));
        Path directory = folder.resolve("items");
        // walk recurses into subfolders, and sorting fixes the reading order. For example,
        // items/a.yml is read before items/b/c.yml, which decides which file a duplicate-ID error
        // names.
        if (Files.exists(directory)) try (Stream<Path> paths = Files.walk(directory)) {
            files.addAll(paths.filter(p -> Files.isRegularFile(p)
                    && (p.toString().endsWith(".yml") || p.toString().endsWith(".yaml"))).sorted().toList());
        }
        Map<String, Definition> loaded = new TreeMap<>();
        Map<String, ConfigurationSection> sources = new TreeMap<>();
        for (Path path : files) {
            // toRealPath resolves symbolic links, so a linked file whose target lies outside the
            // data folder fails the whole load.
            if (!path.toRealPath().startsWith(folder.toRealPath())) throw new IllegalArgumentException(
                    "Item file escapes data folder: " + path);
            YamlConfiguration yaml = new YamlConfiguration();
            yaml.load(path.toFile());
            ConfigurationSection section = yaml.getConfigurationSection("items");
            if (section == null) throw new IllegalArgumentException(path.getFileName() + " needs an items section");
            // Only top-level keys are item IDs; ContentIds.id is called just to reject an invalid
            // ID, and its return value is ignored.
            for (String id : section.getKeys(false)) {
                try {
                    ContentIds.id(id);
                    // loaded spans all files read so far, so an ID repeated in another file is
                    // rejected as well.
                    if (loaded.containsKey(id)) throw new IllegalArgumentException("Duplicate item ID " + id);
                    ConfigurationSection entry = Objects.requireNonNull(section.getConfigurationSection(id),
                            "Expected an item mapping");
                    // parse runs before sources.put, so an entry that fails leaves no trace in
                    // either map.
                    loaded.put(id, parse(id, entry));
                    sources.put(id, entry);
                } catch (Exception error) {
                    // Wraps every failure with its file and ID, for example "tools.yml -> ruby:
                    // Invalid material", and keeps the cause.
                    throw new IllegalArgumentException(path.getFileName() + " -> " + id + ": " + error.getMessage(),
                            error);
                }
            }
        }
        return new Loaded(Collections.unmodifiableMap(loaded), Collections.unmodifiableMap(sources));
    }

    /**
     * Reads fields in a fixed order, and the first invalid value throws. Checks on one section
     * depend on sections parsed earlier: food, then on-use, then furniture, then block.
     */
    private Definition parse(String id, ConfigurationSection entry) {
        // When material is absent the empty string matches nothing, so the entry fails as "Invalid
        // material".
        Material material = Material.matchMaterial(entry.getString("material", ""));
        if (material == null || !material.isItem() || material.isAir())
            throw new IllegalArgumentException("Invalid material");
        // The Bedrock texture is only validated and is not stored in the Definition.
        String bedrockTexture = entry.getString("bedrock.texture", "");
        if (!bedrockTexture.isBlank()) ContentIds.id(bedrockTexture);
        // The default texture follows the ID, for example "ruby" gives "openitems:item/ruby".
        String texture = ContentIds.location(entry.getString("texture", "openitems:item/" + id));
        ItemStack stack = new ItemStack(material);
        ItemMeta meta = stack.getItemMeta();
        var mm = MiniMessage.miniMessage();
        // Without a name the raw ID is parsed as MiniMessage and used as the display name.
        meta.customName(mm.deserialize(entry.getString("name", id)));
        meta.lore(entry.getStringList("lore").stream().map(mm::deserialize).toList());
        meta.setUnbreakable(entry.getBoolean("unbreakable", false));
        meta.setItemModel(NamespacedKey.fromString("openitems:" + id));
        meta.getPersistentDataContainer().set(identity, PersistentDataType.STRING, id);
        // The glint override is set only when the key exists, so otherwise the material's default
        // glint applies.
        if (entry.contains("glowing")) meta.setEnchantmentGlintOverride(entry.getBoolean("glowing"));
        // valueOf throws IllegalArgumentException for an unknown rarity name, which load then
        // wraps.
        if (entry.contains("rarity"))
            meta.setRarity(ItemRarity.valueOf(entry.getString("rarity").toUpperCase(Locale.ROOT)));
        if (entry.contains("max-stack-size")) {
            int size = entry.getInt("max-stack-size");
            if (size < 1 || size > 99) throw new IllegalArgumentException("max-stack-size must be 1..99");
            // A material with its own durability, such as a sword, may only have a stack size of
            // 1.
            if (material.getMaxDurability() > 0 && size != 1) throw new IllegalArgumentException(
                    "Damageable items cannot stack");
            meta.setMaxStackSize(size);
        }
        if (entry.contains("durability")) {
            if (!(meta instanceof Damageable damage)) throw new IllegalArgumentException(
                    "durability needs a damageable material");
            int durability = entry.getInt("durability");
            if (durability < 1 || durability > 1_000_000) throw new IllegalArgumentException(
                    "durability must be 1..1000000");
            // Defaults to 1 when max-stack-size is absent, so only an explicit larger stack size
            // is rejected; the stack size is then set to 1, since a stackable base material would
            // otherwise keep stacking.
            if (entry.getInt("max-stack-size", 1) != 1) throw new IllegalArgumentException(
                    "Damageable items cannot stack");
            damage.setMaxDamage(durability);
            meta.setMaxStackSize(1);
        }
        for (String flag : entry.getStringList("flags"))
            meta.addItemFlags(ItemFlag.valueOf(flag.toUpperCase(Locale.ROOT)));
        ConfigurationSection enchants = entry.getConfigurationSection("enchantments");
        if (enchants != null) for (String name : enchants.getKeys(false)) {
            // Names are lowercased before lookup, and fromString falls back to the minecraft
            // namespace when none is given, so "SHARPNESS" resolves as minecraft:sharpness. The
            // true flag on addEnchant allows levels past the enchantment's normal maximum, up to
            // the 255 checked here.
            var key = NamespacedKey.fromString(name.toLowerCase(Locale.ROOT));
            var enchant = key == null ? null : RegistryAccess.registryAccess()
                    .getRegistry(RegistryKey.ENCHANTMENT).get(key);
            int level = enchants.getInt(name);
            if (enchant == null || level < 1 || level > 255)
                throw new IllegalArgumentException("Invalid enchantment or level: " + name);
            meta.addEnchant(enchant, level, true);
        }
        ConfigurationSection attributes = entry.getConfigurationSection("attributes");
        if (attributes != null) for (String name : attributes.getKeys(false)) {
            ConfigurationSection spec = Objects.requireNonNull(attributes.getConfigurationSection(name),
                    "Attribute needs amount/operation/slot: " + name);
            var key = NamespacedKey.fromString(name.toLowerCase(Locale.ROOT));
            var attribute = key == null ? null : Registry.ATTRIBUTE.get(key);
            // A NaN default makes a missing amount fail the isFinite check.
            double amount = spec.getDouble("amount", Double.NaN);
            if (attribute == null || !Double.isFinite(amount))
                throw new IllegalArgumentException("Invalid attribute: " + name);
            AttributeModifier.Operation operation = AttributeModifier.Operation.valueOf(
                    spec.getString("operation", "ADD_NUMBER").toUpperCase(Locale.ROOT));
            EquipmentSlotGroup slot = EquipmentSlotGroup.getByName(
                    spec.getString("slot", "mainhand").toLowerCase(Locale.ROOT));
            if (slot == null) throw new IllegalArgumentException("Unknown attribute slot");
            // The modifier key combines item and attribute, for example
            // openitems:ruby/attack_damage. key is non-null here because a null key leaves
            // attribute null, which has already thrown.
            meta.addAttributeModifier(attribute, new AttributeModifier(new NamespacedKey("openitems",
                    id + "/" + key.getKey()), amount, operation, slot));
        }
        Equipment equipment = null;
        ConfigurationSection worn = entry.getConfigurationSection("equipment");
        if (worn != null) {
            String asset = ContentIds.location(worn.getString("asset", "openitems:" + id));
            String humanoid = worn.getString("humanoid", "");
            String leggings = worn.getString("leggings", "");
            if (humanoid.isBlank() && leggings.isBlank())
                throw new IllegalArgumentException("Equipment needs humanoid and/or leggings texture locations");
            if (!humanoid.isBlank()) ContentIds.location(humanoid);
            if (!leggings.isBlank()) ContentIds.location(leggings);
            var component = meta.getEquippable();
            component.setSlot(EquipmentSlot.valueOf(worn.getString("slot", "CHEST").toUpperCase(Locale.ROOT)));
            component.setModel(NamespacedKey.fromString(asset));
            component.setSwappable(true);
            component.setEquipOnInteract(true);
            component.setDamageOnHurt(worn.getBoolean("damage-on-hurt", true));
            meta.setEquippable(component);
            equipment = new Equipment(asset, humanoid, leggings);
        }
        ConfigurationSection potion = entry.getConfigurationSection("potion");
        if (potion != null) {
            if (!(meta instanceof PotionMeta bottle)) throw new IllegalArgumentException(
                    "Potion fields require a potion-compatible material");
            bottle.setBasePotionType(PotionType.valueOf(
                    potion.getString("type", "WATER").toUpperCase(Locale.ROOT)));
            String color = potion.getString("color", "");
            // A leading # is stripped and the rest is parsed as hex, so "#FF8800" gives 16746496;
            // text that is not hex throws NumberFormatException.
            if (!color.isBlank()) bottle.setColor(
                    Color.fromRGB(Integer.parseInt(color.replace("#", ""), 16)));
            for (Map<?, ?> raw : potion.getMapList("effects")) {
                // Each raw effect map is wrapped in a throwaway section so its values can be read
                // with typed getters and defaults.
                ConfigurationSection effect = new YamlConfiguration().createSection("effect", raw);
                var effectKey = NamespacedKey.fromString(effect.getString("type", ""));
                var type = effectKey == null ? null : Registry.EFFECT.get(effectKey);
                // duration defaults to 200 ticks and amplifier to 0; both are range-checked
                // together with the effect type below.
                int duration = effect.getInt("duration", 200);
                int amplifier = effect.getInt("amplifier", 0);
                if (type == null || duration < 1 || duration > 1_200_000 || amplifier < 0 || amplifier > 255)
                    throw new IllegalArgumentException("Invalid potion effect");
                bottle.addCustomEffect(new PotionEffect(type, duration, amplifier), true);
            }
        }
        ConfigurationSection food = entry.getConfigurationSection("food");
        // The default eating time is kept even without food, but it is only used when a food
        // section exists.
        float eatingTime = 1.6F;
        if (food != null) {
            int nutrition = food.getInt("nutrition", 4);
            float saturation = (float) food.getDouble("saturation", 2.4);
            eatingTime = (float) food.getDouble("seconds", 1.6);
            if (nutrition < 0 || nutrition > 100 || !Float.isFinite(saturation)
                    || saturation < 0 || saturation > 100 || !Float.isFinite(eatingTime)
                    || eatingTime <= 0 || eatingTime > 60)
                throw new IllegalArgumentException("Invalid food nutrition/saturation/seconds");
            FoodComponent component = meta.getFood();
            component.setNutrition(nutrition);
            component.setSaturation(saturation);
            component.setCanAlwaysEat(food.getBoolean("always-eat", false));
            meta.setFood(component);
        }
        stack.setItemMeta(meta);
        // The consumable component is set on the stack after setItemMeta, and only for food, with
        // the EAT animation and the configured eating time.
        if (food != null) stack.setData(DataComponentTypes.CONSUMABLE,
                Consumable.consumable().consumeSeconds(eatingTime)
                        .animation(ItemUseAnimation.EAT).build());
        UseAction action = null;
        ConfigurationSection use = entry.getConfigurationSection("on-use");
        if (use != null) {
            double cooldown = use.getDouble("cooldown", 0);
            int duration = use.getInt("duration", 100);
            int amplifier = use.getInt("amplifier", 0);
            if (!Double.isFinite(cooldown) || cooldown < 0 || cooldown > 86_400
                    || duration < 1 || duration > 1_200_000 || amplifier < 0 || amplifier > 255)
                throw new IllegalArgumentException("Invalid on-use cooldown/duration/amplifier");
            String sound = use.getString("sound", "");
            String effect = use.getString("effect", "");
            // A sound without a namespace is checked as minecraft:<sound>, for example
            // "entity.player.levelup", but it is stored as written.
            if (!sound.isBlank()) ContentIds.location(sound.contains(":") ? sound : "minecraft:" + sound);
            // A malformed effect key makes fromString return null, and requireNonNull then throws,
            // which load wraps like any other error.
            if (!effect.isBlank() && Registry.EFFECT.get(Objects.requireNonNull(
                    NamespacedKey.fromString(effect))) == null)
                throw new IllegalArgumentException("Unknown potion effect " + effect);
            action = new UseAction(use.getString("message", ""), sound, effect, duration, amplifier, cooldown,
                    use.getBoolean("consume", false), use.getString("permission", ""));
            // Parse the message once so malformed MiniMessage fails at load time
            mm.deserialize(action.message());
        }
        // Native food and on-use actions cannot be combined on one item.
        if (food != null && action != null) throw new IllegalArgumentException(
                "Choose native food consumption or on-use actions, not both");
        Furniture furniture = null;
        ConfigurationSection placed = entry.getConfigurationSection("furniture");
        if (placed != null) {
            float width = (float) placed.getDouble("width", 1);
            float height = (float) placed.getDouble("height", 1);
            float scale = (float) placed.getDouble("scale", 1);
            if (!Float.isFinite(width) || !Float.isFinite(height) || !Float.isFinite(scale)
                    || width < .1F || width > 8 || height < .1F || height > 8 || scale < .1F || scale > 8)
                throw new IllegalArgumentException("Furniture width/height/scale must be 0.1..8");
            if (action != null || food != null) throw new IllegalArgumentException(
                    "Furniture cannot also have food/on-use actions");
            // The -1 default means no seat; any value from 0 up enables seating at that height.
            double seatHeight = placed.getDouble("seat-height", -1);
            int rows = placed.getInt("storage-rows", 0);
            int light = placed.getInt("light", 0);
            if (!Double.isFinite(seatHeight) || seatHeight < -1 || seatHeight > 8 || rows < 0 || rows > 6
                    || light < 0 || light > 15)
                throw new IllegalArgumentException("Invalid furniture seat-height/storage-rows/light");
            // For example, seat-height 0.5 with storage-rows 3 is rejected.
            if (seatHeight >= 0 && rows > 0) throw new IllegalArgumentException(
                    "Choose seating or storage for one furniture item");
            furniture = new Furniture(width, height, scale, seatHeight, rows, light);
        }
        BlockSpec block = null;
        ConfigurationSection blockConfig = entry.getConfigurationSection("block");
        if (blockConfig != null) {
            if (furniture != null || action != null || food != null)
                throw new IllegalArgumentException("A block cannot also have furniture/on-use behavior");
            int ticks = blockConfig.getInt("break-ticks", 40);
            String requiredTool = blockConfig.getString("tool", "any").toLowerCase(Locale.ROOT);
            if (ticks < 1 || ticks > 12_000 || !Set.of("any", "pickaxe", "axe", "shovel", "hoe").contains(
                    requiredTool)) throw new IllegalArgumentException("Invalid block break-ticks/tool");
            block = new BlockSpec(ticks, requiredTool);
        }
        // handheld defaults to true for swords, pickaxes, axes, hoes, shovels and the mace; for
        // example DIAMOND_PICKAXE is handheld and STICK is not. An explicit handheld value
        // overrides this default.
        boolean tool = Stream.of("_SWORD", "_PICKAXE", "_AXE", "_HOE", "_SHOVEL")
                .anyMatch(material.name()::endsWith) || material == Material.MACE;
        return new Definition(id, texture, stack, action, furniture, entry.getBoolean("handheld", tool), block,
                equipment);
    }

    /**
     * Replaces the whole map reference in one write, so readers see either the old map or the new
     * one, never a mix. It is meant to be called with the map returned by load.
     */
    void install(Map<String, Definition> loaded) {
        items = loaded;
    }

    public Set<String> ids() {
        // Returns a key view of the map installed at call time; a later install does not change a
        // set that was already returned.
        return items.keySet();
    }

    public Optional<Definition> get(String id) {
        // Only a leading "openitems:" is removed, so "openitems:ruby" and "ruby" both find the
        // same item, while "minecraft:ruby" is looked up as written and does not match.
        return Optional.ofNullable(items.get(id.replaceFirst("^openitems:", "")));
    }

    /** Returns the item ID stored in the stack's persistent data, or null. */
    public String identify(ItemStack stack) {
        // Stacks built from a template always carry the tag; any other stack returns null.
        return stack == null || !stack.hasItemMeta()
                ? null : stack.getItemMeta().getPersistentDataContainer()
                .get(identity, PersistentDataType.STRING);
    }

    Collection<Definition> definitions() {
        // Like ids, this returns a view of the map installed at call time.
        return items.values();
    }
}
