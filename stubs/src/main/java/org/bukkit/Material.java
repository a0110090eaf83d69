// Stand-in for the Paper API: the materials the plugin and its bundled content name, with simple properties.
package org.bukkit;

import java.util.Locale;

import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Light;

/**
 * Only a subset of Paper's materials exists here, so valueOf and matchMaterial give no constant
 * for the others.
 */
public enum Material implements Keyed {
    // Kinds: 'i' item only, 's' solid block item, 'n' non-solid block item, 'x' block without an item.
    AIR('x'), CAVE_AIR('x'), VOID_AIR('x'), WATER('x'), LAVA('x'),
    LIGHT('n'), SNOW('n'), TORCH('n'), SOUL_TORCH('n'), REDSTONE_TORCH('n'), LANTERN('n'), LADDER('n'),
    RAIL('n'), LEVER('n'), STONE_BUTTON('n'), OAK_BUTTON('n'), OAK_PRESSURE_PLATE('n'), OAK_SAPLING('n'),
    OAK_SIGN('n'), SHORT_GRASS('n'), TALL_GRASS('n'), FERN('n'), DANDELION('n'), POPPY('n'), BLUE_ORCHID('n'),
    ALLIUM('n'), OXEYE_DAISY('n'), CORNFLOWER('n'), LILY_OF_THE_VALLEY('n'), SUNFLOWER('n'), ROSE_BUSH('n'),
    BROWN_MUSHROOM('n'), RED_MUSHROOM('n'), VINE('n'), LILY_PAD('n'), KELP('n'), SEAGRASS('n'),
    SUGAR_CANE('n'), NETHER_WART('n'), FLOWER_POT('n'), SCAFFOLDING('n'),
    BARRIER('s'), BEDROCK('s'), STONE('s'), COBBLESTONE('s'), MOSSY_COBBLESTONE('s'), STONE_BRICKS('s'),
    SMOOTH_STONE('s'), GRANITE('s'), DIORITE('s'), ANDESITE('s'), DEEPSLATE('s'), COBBLED_DEEPSLATE('s'),
    TUFF('s'), CALCITE('s'), BLACKSTONE('s'), BASALT('s'), NETHERRACK('s'), END_STONE('s'), OBSIDIAN('s'),
    BRICKS('s'), SANDSTONE('s'), RED_SANDSTONE('s'), PRISMARINE('s'), QUARTZ_BLOCK('s'), DIRT('s'),
    GRASS_BLOCK('s'), COARSE_DIRT('s'), PODZOL('s'), MYCELIUM('s'), MUD('s'), CLAY('s'), SAND('s'),
    RED_SAND('s'), GRAVEL('s'), SNOW_BLOCK('s'), ICE('s'), PACKED_ICE('s'), SOUL_SAND('s'), MOSS_BLOCK('s'),
    OAK_LOG('s'), OAK_PLANKS('s'), OAK_LEAVES('s'), OAK_SLAB('s'), OAK_STAIRS('s'), SPRUCE_LOG('s'),
    SPRUCE_PLANKS('s'), SPRUCE_LEAVES('s'), SPRUCE_SLAB('s'), SPRUCE_STAIRS('s'), BIRCH_LOG('s'),
    BIRCH_PLANKS('s'), BIRCH_LEAVES('s'), BIRCH_SLAB('s'), BIRCH_STAIRS('s'), JUNGLE_LOG('s'),
    JUNGLE_PLANKS('s'), JUNGLE_LEAVES('s'), JUNGLE_SLAB('s'), JUNGLE_STAIRS('s'), ACACIA_LOG('s'),
    ACACIA_PLANKS('s'), ACACIA_LEAVES('s'), ACACIA_SLAB('s'), ACACIA_STAIRS('s'), DARK_OAK_LOG('s'),
    DARK_OAK_PLANKS('s'), DARK_OAK_LEAVES('s'), DARK_OAK_SLAB('s'), DARK_OAK_STAIRS('s'), MANGROVE_LOG('s'),
    MANGROVE_PLANKS('s'), MANGROVE_LEAVES('s'), MANGROVE_SLAB('s'), MANGROVE_STAIRS('s'), CHERRY_LOG('s'),
    CHERRY_PLANKS('s'), CHERRY_LEAVES('s'), CHERRY_SLAB('s'), CHERRY_STAIRS('s'), STRIPPED_OAK_LOG('s'),
    OAK_DOOR('s'), OAK_FENCE('s'), OAK_TRAPDOOR('s'), COAL_ORE('s'), IRON_ORE('s'), GOLD_ORE('s'),
    DIAMOND_ORE('s'), EMERALD_ORE('s'), LAPIS_ORE('s'), REDSTONE_ORE('s'), COPPER_ORE('s'),
    DEEPSLATE_IRON_ORE('s'), DEEPSLATE_DIAMOND_ORE('s'), NETHER_QUARTZ_ORE('s'), ANCIENT_DEBRIS('s'),
    COAL_BLOCK('s'), IRON_BLOCK('s'), GOLD_BLOCK('s'), DIAMOND_BLOCK('s'), EMERALD_BLOCK('s'),
    LAPIS_BLOCK('s'), REDSTONE_BLOCK('s'), COPPER_BLOCK('s'), NETHERITE_BLOCK('s'), AMETHYST_BLOCK('s'),
    RAW_IRON_BLOCK('s'), HEAVY_CORE('s'), CRAFTING_TABLE('s'), FURNACE('s'), BLAST_FURNACE('s'), SMOKER('s'),
    CAMPFIRE('s'), STONECUTTER('s'), SMITHING_TABLE('s'), ANVIL('s'), GRINDSTONE('s'), BREWING_STAND('s'),
    CAULDRON('s'), ENCHANTING_TABLE('s'), CHEST('s'), BARREL('s'), ENDER_CHEST('s'), SHULKER_BOX('s'),
    HOPPER('s'), DISPENSER('s'), DROPPER('s'), LOOM('s'), CARTOGRAPHY_TABLE('s'), FLETCHING_TABLE('s'),
    COMPOSTER('s'), LECTERN('s'), BOOKSHELF('s'), JUKEBOX('s'), NOTE_BLOCK('s'), BEACON('s'), TNT('s'),
    GLASS('s'), GLASS_PANE('s'), WHITE_STAINED_GLASS('s'), GLOWSTONE('s'), SEA_LANTERN('s'), CHAIN('s'),
    IRON_BARS('s'), IRON_DOOR('s'), WHITE_BED('s'), HAY_BLOCK('s'), PUMPKIN('s'), CARVED_PUMPKIN('s'),
    JACK_O_LANTERN('s'), MELON('s'), CACTUS('s'), SPONGE('s'), SLIME_BLOCK('s'), HONEY_BLOCK('s'),
    TARGET('s'), RESPAWN_ANCHOR('s'), LODESTONE('s'), PLAYER_HEAD('s'), SKELETON_SKULL('s'), CAKE('s'),
    WHITE_WOOL('s'), ORANGE_WOOL('s'), MAGENTA_WOOL('s'), LIGHT_BLUE_WOOL('s'), YELLOW_WOOL('s'),
    LIME_WOOL('s'), PINK_WOOL('s'), GRAY_WOOL('s'), LIGHT_GRAY_WOOL('s'), CYAN_WOOL('s'), PURPLE_WOOL('s'),
    BLUE_WOOL('s'), BROWN_WOOL('s'), GREEN_WOOL('s'), RED_WOOL('s'), BLACK_WOOL('s'),
    COAL('i'), CHARCOAL('i'), RAW_IRON('i'), RAW_GOLD('i'), RAW_COPPER('i'), IRON_INGOT('i'), GOLD_INGOT('i'),
    COPPER_INGOT('i'), NETHERITE_INGOT('i'), NETHERITE_SCRAP('i'), IRON_NUGGET('i'), GOLD_NUGGET('i'),
    DIAMOND('i'), EMERALD('i'), LAPIS_LAZULI('i'), REDSTONE('i'), QUARTZ('i'), AMETHYST_SHARD('i'),
    FLINT('i'), STICK('i'), STRING('i'), FEATHER('i'), LEATHER('i'), RABBIT_HIDE('i'), BONE('i'),
    BONE_MEAL('i'), GUNPOWDER('i'), SLIME_BALL('i'), BLAZE_ROD('i'), BLAZE_POWDER('i'), BREEZE_ROD('i'),
    ENDER_PEARL('i'), ENDER_EYE('i'), GHAST_TEAR('i'), MAGMA_CREAM('i'), GLOWSTONE_DUST('i'), SUGAR('i'),
    PAPER('i'), BOOK('i'), WRITABLE_BOOK('i'), WRITTEN_BOOK('i'), ENCHANTED_BOOK('i'), BRICK('i'),
    CLAY_BALL('i'), GLASS_BOTTLE('i'), EXPERIENCE_BOTTLE('i'), POTION('i'), SPLASH_POTION('i'),
    LINGERING_POTION('i'), DRAGON_BREATH('i'), ARROW('i'), SPECTRAL_ARROW('i'), TIPPED_ARROW('i'),
    FIREWORK_ROCKET('i'), NAME_TAG('i'), LEAD('i'), SADDLE('i'), COMPASS('i'), CLOCK('i'), MAP('i'),
    SPYGLASS('i'), BUCKET('i'), WATER_BUCKET('i'), LAVA_BUCKET('i'), MILK_BUCKET('i'), SNOWBALL('i'),
    EGG('i'), SPIDER_EYE('i'), FERMENTED_SPIDER_EYE('i'), PHANTOM_MEMBRANE('i'), PRISMARINE_SHARD('i'),
    NETHER_STAR('i'), TOTEM_OF_UNDYING('i'), HEART_OF_THE_SEA('i'), ECHO_SHARD('i'),
    GLISTERING_MELON_SLICE('i'), GOLDEN_CARROT('i'), RABBIT_FOOT('i'), TURTLE_SCUTE('i'),
    ARMADILLO_SCUTE('i'), BUNDLE('i'), GOAT_HORN('i'), MUSIC_DISC_CAT('i'), ITEM_FRAME('i'), ARMOR_STAND('i'),
    PAINTING('i'), MINECART('i'), CHEST_MINECART('i'), OAK_BOAT('i'), WHITE_DYE('i'), ORANGE_DYE('i'),
    MAGENTA_DYE('i'), LIGHT_BLUE_DYE('i'), YELLOW_DYE('i'), LIME_DYE('i'), PINK_DYE('i'), GRAY_DYE('i'),
    LIGHT_GRAY_DYE('i'), CYAN_DYE('i'), PURPLE_DYE('i'), BLUE_DYE('i'), BROWN_DYE('i'), GREEN_DYE('i'),
    RED_DYE('i'), BLACK_DYE('i'), APPLE('i'), GOLDEN_APPLE('i'), ENCHANTED_GOLDEN_APPLE('i'), BREAD('i'),
    WHEAT('i'), WHEAT_SEEDS('i'), CARROT('i'), POTATO('i'), BAKED_POTATO('i'), POISONOUS_POTATO('i'),
    BEETROOT('i'), BEETROOT_SEEDS('i'), BEETROOT_SOUP('i'), MUSHROOM_STEW('i'), RABBIT_STEW('i'),
    SUSPICIOUS_STEW('i'), BEEF('i'), COOKED_BEEF('i'), PORKCHOP('i'), COOKED_PORKCHOP('i'), CHICKEN('i'),
    COOKED_CHICKEN('i'), MUTTON('i'), COOKED_MUTTON('i'), RABBIT('i'), COOKED_RABBIT('i'), COD('i'),
    COOKED_COD('i'), SALMON('i'), COOKED_SALMON('i'), TROPICAL_FISH('i'), PUFFERFISH('i'), COOKIE('i'),
    PUMPKIN_PIE('i'), MELON_SLICE('i'), SWEET_BERRIES('i'), GLOW_BERRIES('i'), HONEY_BOTTLE('i'),
    DRIED_KELP('i'), ROTTEN_FLESH('i'), CHORUS_FRUIT('i'), WOODEN_SWORD('i'), WOODEN_PICKAXE('i'),
    WOODEN_AXE('i'), WOODEN_SHOVEL('i'), WOODEN_HOE('i'), STONE_SWORD('i'), STONE_PICKAXE('i'),
    STONE_AXE('i'), STONE_SHOVEL('i'), STONE_HOE('i'), IRON_SWORD('i'), IRON_PICKAXE('i'), IRON_AXE('i'),
    IRON_SHOVEL('i'), IRON_HOE('i'), GOLDEN_SWORD('i'), GOLDEN_PICKAXE('i'), GOLDEN_AXE('i'),
    GOLDEN_SHOVEL('i'), GOLDEN_HOE('i'), DIAMOND_SWORD('i'), DIAMOND_PICKAXE('i'), DIAMOND_AXE('i'),
    DIAMOND_SHOVEL('i'), DIAMOND_HOE('i'), NETHERITE_SWORD('i'), NETHERITE_PICKAXE('i'), NETHERITE_AXE('i'),
    NETHERITE_SHOVEL('i'), NETHERITE_HOE('i'), MACE('i'), BOW('i'), CROSSBOW('i'), TRIDENT('i'), SHIELD('i'),
    FISHING_ROD('i'), SHEARS('i'), FLINT_AND_STEEL('i'), CARROT_ON_A_STICK('i'),
    WARPED_FUNGUS_ON_A_STICK('i'), ELYTRA('i'), BRUSH('i'), LEATHER_HELMET('i'), LEATHER_CHESTPLATE('i'),
    LEATHER_LEGGINGS('i'), LEATHER_BOOTS('i'), CHAINMAIL_HELMET('i'), CHAINMAIL_CHESTPLATE('i'),
    CHAINMAIL_LEGGINGS('i'), CHAINMAIL_BOOTS('i'), IRON_HELMET('i'), IRON_CHESTPLATE('i'), IRON_LEGGINGS('i'),
    IRON_BOOTS('i'), GOLDEN_HELMET('i'), GOLDEN_CHESTPLATE('i'), GOLDEN_LEGGINGS('i'), GOLDEN_BOOTS('i'),
    DIAMOND_HELMET('i'), DIAMOND_CHESTPLATE('i'), DIAMOND_LEGGINGS('i'), DIAMOND_BOOTS('i'),
    NETHERITE_HELMET('i'), NETHERITE_CHESTPLATE('i'), NETHERITE_LEGGINGS('i'), NETHERITE_BOOTS('i'),
    TURTLE_HELMET('i'), LEATHER_HORSE_ARMOR('i'), IRON_HORSE_ARMOR('i'), GOLDEN_HORSE_ARMOR('i'),
    DIAMOND_HORSE_ARMOR('i'), WOLF_ARMOR('i'), NETHERITE_UPGRADE_SMITHING_TEMPLATE('i'),
    COAST_ARMOR_TRIM_SMITHING_TEMPLATE('i'), WILD_ARMOR_TRIM_SMITHING_TEMPLATE('i'),
    SENTRY_ARMOR_TRIM_SMITHING_TEMPLATE('i');

    private final char kind;

    Material(char kind) { this.kind = kind; }

    public boolean isItem() { return kind != 'x'; }
    public boolean isBlock() { return kind != 'i'; }
    public boolean isSolid() { return kind == 's'; }
    public boolean isAir() { return this == AIR || this == CAVE_AIR || this == VOID_AIR; }
    public boolean isLegacy() { return false; }

    @Override public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }

    public int getMaxStackSize() {
        String n = name();
        if (isAir()) return 0;
        if (getMaxDurability() > 0 || n.endsWith("POTION") || n.endsWith("_BUCKET") || n.endsWith("_STEW")
            || n.endsWith("_SOUP") || n.endsWith("_BOAT") || n.endsWith("MINECART") || n.endsWith("_BED")
            || n.endsWith("HORSE_ARMOR") || n.startsWith("MUSIC_DISC_")) return 1;
        return switch (this) {
            case SADDLE, TOTEM_OF_UNDYING, CAKE, WRITABLE_BOOK, ENCHANTED_BOOK, SPYGLASS, BUNDLE, GOAT_HORN, SHULKER_BOX -> 1;
            case ENDER_PEARL, SNOWBALL, EGG, BUCKET, HONEY_BOTTLE, WRITTEN_BOOK, ARMOR_STAND, OAK_SIGN -> 16;
            default -> 64;
        };
    }

    public short getMaxDurability() {
        String n = name();
        int tool = n.endsWith("_SWORD") || n.endsWith("_PICKAXE") || n.endsWith("_AXE") || n.endsWith("_SHOVEL") || n.endsWith("_HOE")
            ? switch (n.substring(0, n.indexOf('_'))) {
                case "WOODEN" -> 59; case "STONE" -> 131; case "IRON" -> 250; case "GOLDEN" -> 32; case "DIAMOND" -> 1561;
                default -> 2031; }
            : 0;
        if (tool > 0) return (short) tool;
        int piece = n.endsWith("_HELMET") ? 11 : n.endsWith("_CHESTPLATE") ? 16 : n.endsWith("_LEGGINGS") ? 15 : n.endsWith("_BOOTS") ? 13 : 0;
        if (piece > 0) return (short) (piece * switch (n.substring(0, n.indexOf('_'))) {
            case "LEATHER" -> 5; case "GOLDEN" -> 7; case "CHAINMAIL", "IRON" -> 15; case "TURTLE" -> 25; case "DIAMOND" -> 33;
            default -> 37; });
        return switch (this) {
            case BOW -> 384; case CROSSBOW -> 465; case TRIDENT -> 250; case SHIELD -> 336; case FISHING_ROD, FLINT_AND_STEEL, BRUSH, WOLF_ARMOR -> 64;
            case SHEARS -> 238; case ELYTRA -> 432; case CARROT_ON_A_STICK -> 25; case WARPED_FUNGUS_ON_A_STICK -> 100; case MACE -> 500;
            default -> 0;
        };
    }

    public BlockData createBlockData() {
        if (!isBlock()) throw new IllegalArgumentException(name() + " is not a block");
        // Only LIGHT gets a typed subclass here; Paper returns the matching BlockData subtype,
        // such as Stairs or Slab, for many other blocks.
        return this == LIGHT ? new Light() : new BlockData(this);
    }

    public static Material matchMaterial(String name) {
        if (name == null) return null;
        String text = name.trim().toLowerCase(Locale.ROOT);
        if (text.startsWith("minecraft:")) text = text.substring(10);
        try {
            // Here each space and each hyphen becomes an underscore; Paper turns whitespace runs
            // into one underscore and drops other non-word characters, so "oak-log" finds OAK_LOG
            // here but nothing in Paper.
            return valueOf(text.replace(' ', '_').replace('-', '_').toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }
}
