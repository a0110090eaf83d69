// Stand-in for the Paper API: the meta of an item stack; keeps everything the plugin sets.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemRarity;
import org.bukkit.inventory.meta.components.EquippableComponent;
import org.bukkit.inventory.meta.components.FoodComponent;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * Paper's ItemMeta is an interface. Because it is a class here, every meta, PotionMeta included,
 * holds damage fields and passes instanceof Damageable.
 */
public class ItemMeta implements Damageable, Cloneable {
    private Component customName;
    private List<Component> lore;
    private boolean unbreakable;
    private NamespacedKey itemModel;
    private PersistentDataContainer data = new PersistentDataContainer();
    private Boolean glint;
    private ItemRarity rarity;
    private Integer maxStackSize;
    private int damage;
    private Integer maxDamage;
    private EnumSet<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private Map<Attribute, List<AttributeModifier>> attributes = new LinkedHashMap<>();
    private FoodComponent food;
    private EquippableComponent equippable;

    public Component customName() {
        return customName;
    }

    public void customName(Component name) {
        this.customName = name;
    }

    public boolean hasCustomName() {
        return customName != null;
    }

    public void lore(List<? extends Component> lore) {
        this.lore = lore == null ? null : new ArrayList<>(lore);
    }

    public boolean isUnbreakable() {
        return unbreakable;
    }

    public void setUnbreakable(boolean unbreakable) {
        this.unbreakable = unbreakable;
    }

    public boolean hasItemModel() {
        return itemModel != null;
    }

    public NamespacedKey getItemModel() {
        return itemModel;
    }

    public void setItemModel(NamespacedKey itemModel) {
        this.itemModel = itemModel;
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    public void setEnchantmentGlintOverride(Boolean glint) {
        this.glint = glint;
    }

    public void setRarity(ItemRarity rarity) {
        this.rarity = rarity;
    }

    public boolean hasMaxStackSize() {
        return maxStackSize != null;
    }

    public int getMaxStackSize() {
        // Unset gives 64 here, whereas Paper throws IllegalStateException and expects
        // hasMaxStackSize to be checked first.
        return maxStackSize == null ? 64 : maxStackSize;
    }

    public void setMaxStackSize(Integer maxStackSize) {
        // No range check here, whereas Paper rejects values outside 1 to 99.
        this.maxStackSize = maxStackSize;
    }

    @Override
    public int getDamage() {
        return damage;
    }

    @Override
    public void setDamage(int damage) {
        this.damage = damage;
    }

    @Override
    public boolean hasMaxDamage() {
        return maxDamage != null;
    }

    @Override
    public int getMaxDamage() {
        if (maxDamage == null) throw new IllegalStateException("No max damage set");
        return maxDamage;
    }

    @Override
    public void setMaxDamage(Integer maxDamage) {
        this.maxDamage = maxDamage;
    }

    public void addItemFlags(ItemFlag... flags) {
        this.flags.addAll(Arrays.asList(flags));
    }

    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        // The restriction flag is ignored, so any level is stored. Paper, given false, refuses a
        // level outside the enchantment's range and returns false.
        return !Integer.valueOf(level).equals(enchants.put(enchantment, level));
    }

    public boolean addAttributeModifier(Attribute attribute, AttributeModifier modifier) {
        // A modifier whose key is already present for the attribute is added again here, whereas
        // Paper throws IllegalArgumentException instead.
        return attributes.computeIfAbsent(attribute, key -> new ArrayList<>()).add(modifier);
    }

    public boolean hasFood() {
        return food != null;
    }

    public FoodComponent getFood() {
        return food == null ? new FoodComponent() : food.clone();
    }

    public void setFood(FoodComponent food) {
        this.food = food == null ? null : food.clone();
    }

    public EquippableComponent getEquippable() {
        return equippable == null ? new EquippableComponent() : equippable.clone();
    }

    public void setEquippable(EquippableComponent equippable) {
        this.equippable = equippable == null ? null : equippable.clone();
    }

    /** Everything this meta keeps, for equality between stacks. */
    protected List<Object> state() {
        return Arrays.asList(getClass(), customName, lore, unbreakable, itemModel, data, glint, rarity, maxStackSize,
            damage, maxDamage, flags, enchants, attributes, food, equippable);
    }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.data = new PersistentDataContainer();
            data.copyTo(copy.data, true);
            copy.flags = EnumSet.copyOf(flags);
            copy.enchants = new LinkedHashMap<>(enchants);
            copy.attributes = new LinkedHashMap<>();
            attributes.forEach((key, list) -> copy.attributes.put(key, new ArrayList<>(list)));
            copy.food = food == null ? null : food.clone();
            copy.equippable = equippable == null ? null : equippable.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemMeta that && state().equals(that.state());
    }

    @Override
    public int hashCode() {
        return state().hashCode();
    }
}
