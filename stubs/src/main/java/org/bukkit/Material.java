// Stand-in for the Paper/Bukkit API (org.bukkit.Material): only the members the plug-in calls.
package org.bukkit;

import java.util.Locale;

/**
 * Block and item types with their property table. Flags: a = air, b = block, i = item, s = solid
 * (has a collision box in its default state), o = occluding (opaque full cube), e = edible,
 * x = interactable. The float is the vanilla hardness (-1 = unbreakable).
 */
public enum Material implements Keyed {
    // air and fluids
    AIR("ab"), CAVE_AIR("ab"), VOID_AIR("ab"), WATER("b", 100f), LAVA("b", 100f), BUBBLE_COLUMN("b"),
    LIGHT("bi", -1f), STRUCTURE_VOID("bi"),
    // terrain
    STONE("biso", 1.5f), GRANITE("biso", 1.5f), DIORITE("biso", 1.5f), ANDESITE("biso", 1.5f),
    DEEPSLATE("biso", 3f), REINFORCED_DEEPSLATE("biso", 55f), COBBLESTONE("biso", 2f),
    MOSSY_COBBLESTONE("biso", 2f), BEDROCK("biso", -1f), DIRT("biso", 0.5f), COARSE_DIRT("biso", 0.5f),
    GRASS_BLOCK("biso", 0.6f), PODZOL("biso", 0.5f), MYCELIUM("biso", 0.6f), DIRT_PATH("bis", 0.65f),
    FARMLAND("bis", 0.6f), SAND("biso", 0.5f), RED_SAND("biso", 0.5f), GRAVEL("biso", 0.6f), CLAY("biso", 0.6f),
    SANDSTONE("biso", 0.8f), NETHERRACK("biso", 0.4f), SOUL_SAND("biso", 0.5f), SOUL_SOIL("biso", 0.5f),
    MAGMA_BLOCK("biso", 0.5f), END_STONE("biso", 3f), OBSIDIAN("biso", 50f), CRYING_OBSIDIAN("biso", 50f),
    GLOWSTONE("biso", 0.3f), ICE("bis", 0.5f), PACKED_ICE("biso", 0.5f), BLUE_ICE("biso", 2.8f),
    FROSTED_ICE("bis", 0.5f), SNOW("bi", 0.1f), SNOW_BLOCK("biso", 0.2f), POWDER_SNOW("b", 0.25f),
    MOSS_BLOCK("biso", 0.1f), MOSS_CARPET("bis", 0.1f), POINTED_DRIPSTONE("bis", 1.5f), DRIED_KELP_BLOCK("biso", 0.5f),
    // ores and mineral blocks
    COAL_ORE("biso", 3f), IRON_ORE("biso", 3f), GOLD_ORE("biso", 3f), DIAMOND_ORE("biso", 3f),
    EMERALD_ORE("biso", 3f), NETHER_QUARTZ_ORE("biso", 3f), DEEPSLATE_IRON_ORE("biso", 4.5f),
    DEEPSLATE_DIAMOND_ORE("biso", 4.5f), DEEPSLATE_EMERALD_ORE("biso", 4.5f), ANCIENT_DEBRIS("biso", 30f),
    IRON_BLOCK("biso", 5f), GOLD_BLOCK("biso", 3f), DIAMOND_BLOCK("biso", 5f), EMERALD_BLOCK("biso", 5f),
    NETHERITE_BLOCK("biso", 50f), HAY_BLOCK("biso", 0.5f),
    // wood and building shapes
    OAK_PLANKS("biso", 2f), SPRUCE_PLANKS("biso", 2f), OAK_LOG("biso", 2f), SPRUCE_LOG("biso", 2f),
    BIRCH_LOG("biso", 2f), STRIPPED_OAK_LOG("biso", 2f), OAK_WOOD("biso", 2f), OAK_LEAVES("bis", 0.2f),
    SPRUCE_LEAVES("bis", 0.2f), BIRCH_LEAVES("bis", 0.2f), OAK_SLAB("bis", 2f), STONE_SLAB("bis", 2f),
    COBBLESTONE_SLAB("bis", 2f), OAK_STAIRS("bis", 2f), STONE_STAIRS("bis", 1.5f), COBBLESTONE_STAIRS("bis", 2f),
    OAK_FENCE("bis", 2f), OAK_FENCE_GATE("bisx", 2f), COBBLESTONE_WALL("bis", 2f), OAK_DOOR("bisx", 3f),
    IRON_DOOR("bis", 5f), OAK_TRAPDOOR("bisx", 3f), IRON_TRAPDOOR("bis", 5f), LADDER("bis", 0.4f),
    SCAFFOLDING("bi"), OAK_SIGN("bix", 1f), BOOKSHELF("biso", 1.5f), STONE_BRICKS("biso", 1.5f), BRICKS("biso", 2f),
    GLASS("bis", 0.3f), WHITE_STAINED_GLASS("bis", 0.3f), GLASS_PANE("bis", 0.3f), IRON_BARS("bis", 5f),
    WHITE_WOOL("biso", 0.8f), WHITE_CARPET("bis", 0.1f), RED_CARPET("bis", 0.1f),
    WHITE_BED("bisx", 0.2f), RED_BED("bisx", 0.2f),
    // containers and workstations
    CHEST("bisx", 2.5f), TRAPPED_CHEST("bisx", 2.5f), BARREL("bisox", 2.5f), ENDER_CHEST("bisx", 22.5f),
    SHULKER_BOX("bisx", 2f), HOPPER("bisx", 3f), FURNACE("bisox", 3.5f), DISPENSER("bisox", 3.5f),
    DROPPER("bisox", 3.5f), CRAFTING_TABLE("bisox", 2.5f), SMITHING_TABLE("bisox", 2.5f), ANVIL("bisx", 5f),
    ENCHANTING_TABLE("bisx", 5f), BREWING_STAND("bisx", 0.5f), BEACON("bisx", 3f), NOTE_BLOCK("bisox", 0.8f),
    // special blocks
    SPAWNER("bis", 5f), RESPAWN_ANCHOR("bisox", 50f), TNT("biso"), SLIME_BLOCK("bis"), HONEY_BLOCK("bis"),
    COBWEB("bi", 4f), END_PORTAL_FRAME("bis", -1f), BARRIER("bis", -1f), COMMAND_BLOCK("bisox", -1f),
    PISTON("bis", 1.5f), STICKY_PISTON("bis", 1.5f), OBSERVER("biso", 3f), CACTUS("bis", 0.4f),
    BAMBOO("bis", 1f), CAMPFIRE("bisx", 2f), LANTERN("bis", 3.5f), BELL("bisx", 5f), COMPARATOR("bisx"),
    REPEATER("bisx"),
    // no collision box
    TORCH("bi"), REDSTONE_WIRE("b"), LEVER("bix", 0.5f), STONE_BUTTON("bix", 0.5f), OAK_BUTTON("bix", 0.5f),
    RAIL("bi", 0.7f), POWERED_RAIL("bi", 0.7f), DETECTOR_RAIL("bi", 0.7f), ACTIVATOR_RAIL("bi", 0.7f),
    STONE_PRESSURE_PLATE("bi", 0.5f), OAK_PRESSURE_PLATE("bi", 0.5f), FIRE("b"), NETHER_PORTAL("b", -1f),
    END_PORTAL("b", -1f),
    // plants
    SHORT_GRASS("bi"), TALL_GRASS("bi"), FERN("bi"), LARGE_FERN("bi"), DEAD_BUSH("bi"), DANDELION("bi"),
    POPPY("bi"), LILAC("bi"), PEONY("bi"), ROSE_BUSH("bi"), SUNFLOWER("bi"), PITCHER_PLANT("bi"),
    OAK_SAPLING("bi"), SWEET_BERRY_BUSH("b"), WHEAT("bi"), SUGAR_CANE("bi"), VINE("bi", 0.2f),
    GLOW_LICHEN("bi", 0.2f), WEEPING_VINES("bi"), WEEPING_VINES_PLANT("b"), TWISTING_VINES("bi"),
    TWISTING_VINES_PLANT("b"), CAVE_VINES("b"), CAVE_VINES_PLANT("b"), KELP("bi"), KELP_PLANT("b"),
    SEAGRASS("bi"), TALL_SEAGRASS("b"), LILY_PAD("bis"), BIG_DRIPLEAF("bis", 0.1f), SMALL_DRIPLEAF("bi"),
    TUBE_CORAL("bi"), TUBE_CORAL_FAN("bi"), TUBE_CORAL_BLOCK("biso", 1.5f),
    // tools and weapons
    WOODEN_SWORD("i"), STONE_SWORD("i"), IRON_SWORD("i"), GOLDEN_SWORD("i"), DIAMOND_SWORD("i"), NETHERITE_SWORD("i"),
    WOODEN_PICKAXE("i"), STONE_PICKAXE("i"), IRON_PICKAXE("i"), GOLDEN_PICKAXE("i"), DIAMOND_PICKAXE("i"),
    NETHERITE_PICKAXE("i"), WOODEN_AXE("i"), STONE_AXE("i"), IRON_AXE("i"), GOLDEN_AXE("i"), DIAMOND_AXE("i"),
    NETHERITE_AXE("i"), WOODEN_SHOVEL("i"), STONE_SHOVEL("i"), IRON_SHOVEL("i"), GOLDEN_SHOVEL("i"),
    DIAMOND_SHOVEL("i"), NETHERITE_SHOVEL("i"), WOODEN_HOE("i"), STONE_HOE("i"), IRON_HOE("i"), GOLDEN_HOE("i"),
    DIAMOND_HOE("i"), NETHERITE_HOE("i"), WOODEN_SPEAR("i"), IRON_SPEAR("i"), DIAMOND_SPEAR("i"),
    NETHERITE_SPEAR("i"), BOW("i"), CROSSBOW("i"), ARROW("i"), TRIDENT("i"), MACE("i"),
    SHIELD("i"), FISHING_ROD("i"), FLINT_AND_STEEL("i"), SHEARS("i"), SPYGLASS("i"), GOAT_HORN("i"),
    // armour
    LEATHER_HELMET("i"), LEATHER_CHESTPLATE("i"), LEATHER_LEGGINGS("i"), LEATHER_BOOTS("i"),
    CHAINMAIL_HELMET("i"), CHAINMAIL_CHESTPLATE("i"), CHAINMAIL_LEGGINGS("i"), CHAINMAIL_BOOTS("i"),
    IRON_HELMET("i"), IRON_CHESTPLATE("i"), IRON_LEGGINGS("i"), IRON_BOOTS("i"),
    GOLDEN_HELMET("i"), GOLDEN_CHESTPLATE("i"), GOLDEN_LEGGINGS("i"), GOLDEN_BOOTS("i"),
    DIAMOND_HELMET("i"), DIAMOND_CHESTPLATE("i"), DIAMOND_LEGGINGS("i"), DIAMOND_BOOTS("i"),
    NETHERITE_HELMET("i"), NETHERITE_CHESTPLATE("i"), NETHERITE_LEGGINGS("i"), NETHERITE_BOOTS("i"),
    ELYTRA("i"), TURTLE_HELMET("i"),
    // food
    GOLDEN_APPLE("ie"), ENCHANTED_GOLDEN_APPLE("ie"), COOKED_BEEF("ie"), GOLDEN_CARROT("ie"), MELON_SLICE("ie"),
    CHORUS_FRUIT("ie"), DRIED_KELP("ie"), HONEY_BOTTLE("ie"),
    // other items
    POTION("i"), SPLASH_POTION("i"), LINGERING_POTION("i"), MILK_BUCKET("i"), WATER_BUCKET("i"), LAVA_BUCKET("i"),
    POWDER_SNOW_BUCKET("i"), BUCKET("i"), OAK_BOAT("i"), MINECART("i"), ENDER_PEARL("i"), ENDER_EYE("i"),
    SNOWBALL("i"), EGG("i"), FIREWORK_ROCKET("i"), TOTEM_OF_UNDYING("i"), END_CRYSTAL("i"),
    STICK("i"), DIAMOND("i"), EMERALD("i"), IRON_INGOT("i"),
    GOLD_INGOT("i"), NETHERITE_INGOT("i"), NETHER_STAR("i"), COAL("i"), REDSTONE("i"), WHEAT_SEEDS("i"),
    COMPASS("i"), CLOCK("i"), PAPER("i"), BOOK("i"), WRITABLE_BOOK("i"), ENCHANTED_BOOK("i"), FEATHER("i"),
    GRAY_DYE("i"), LIME_DYE("i"), NAME_TAG("i"), LEAD("i");

    private static final int AIR_F = 1, BLOCK = 2, ITEM = 4, SOLID = 8, OCCLUDING = 16, EDIBLE = 32;

    private final int flags;
    private final float hardness;

    Material(String flags) { this(flags, 0f); }

    Material(String flags, float hardness) {
        int f = 0;
        for (char c : flags.toCharArray()) f |= 1 << "abisoex".indexOf(c);
        this.flags = f;
        this.hardness = hardness;
    }

    private boolean has(int f) { return (flags & f) != 0; }

    public boolean isAir() { return has(AIR_F); }
    public boolean isBlock() { return has(BLOCK); }
    public boolean isItem() { return has(ITEM); }
    public boolean isSolid() { return has(SOLID); }
    public boolean isOccluding() { return has(OCCLUDING); }
    public boolean isEdible() { return has(EDIBLE); }

    public float getHardness() {
        if (!isBlock()) throw new IllegalArgumentException("The Material is not a block!");
        return hardness;
    }

    public int getMaxStackSize() {
        String n = name();
        if (!isItem() || n.endsWith("_SWORD") || n.endsWith("_PICKAXE") || n.endsWith("_AXE") || n.endsWith("_SHOVEL")
                || n.endsWith("_HOE") || n.endsWith("_SPEAR") || n.endsWith("_HELMET") || n.endsWith("_CHESTPLATE")
                || n.endsWith("_LEGGINGS") || n.endsWith("_BOOTS") || n.endsWith("_BOAT") || n.endsWith("POTION")
                || n.endsWith("_BUCKET") || n.endsWith("SHULKER_BOX") || n.endsWith("_BED")) {
            return isItem() ? 1 : 64;
        }
        switch (this) {
            case BOW, CROSSBOW, TRIDENT, MACE, SHIELD, FISHING_ROD, FLINT_AND_STEEL, SHEARS, SPYGLASS, GOAT_HORN,
                 ELYTRA, TOTEM_OF_UNDYING, MINECART, ENCHANTED_BOOK, WRITABLE_BOOK:
                return 1;
            case ENDER_PEARL, SNOWBALL, EGG, HONEY_BOTTLE, BUCKET, OAK_SIGN:
                return 16;
            default:
                return 64;
        }
    }

    @Override
    public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }

    /** Material by name, ignoring case, an optional "minecraft:" prefix and spaces; null if unknown. */
    public static Material matchMaterial(String name) {
        // A null name returns null here; Bukkit's matchMaterial rejects null with
        // IllegalArgumentException.
        if (name == null) return null;
        // Trimming and the case-blind prefix check go beyond Bukkit, which neither trims nor
        // ignores case on minecraft:, so " Stone " finds STONE here but becomes _STONE_ and fails
        // there.
        String n = name.trim();
        if (n.regionMatches(true, 0, "minecraft:", 0, 10)) n = n.substring(10);
        n = n.toUpperCase(Locale.ROOT).replaceAll("\\s+", "_").replaceAll("\\W", "");
        try {
            return valueOf(n);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
