// Stand-in server for the Paper host: a block position in the world (a view: reads and writes go to the world's map).
package standin.server;

import java.util.Collection;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.VoxelShape;

public record BlockImpl(WorldImpl world, int x, int y, int z) implements Block {

    @Override public Material getType() { return world.type(x, y, z); }
    @Override public void setType(Material type) { world.setType(x, y, z, type); }
    @Override public int getX() { return x; }
    @Override public int getY() { return y; }
    @Override public int getZ() { return z; }
    @Override public Location getLocation() { return new Location(world, x, y, z); }
    @Override public World getWorld() { return world; }
    @Override public Block getRelative(BlockFace f) { return getRelative(f.getModX(), f.getModY(), f.getModZ()); }
    @Override public Block getRelative(int dx, int dy, int dz) { return new BlockImpl(world, x + dx, y + dy, z + dz); }
    @Override public boolean isLiquid() { Material m = getType(); return m == Material.WATER || m == Material.LAVA; }

    /** The outline's enclosing box in world coordinates; a zero-size box at the corner when there is none. */
    @Override
    public BoundingBox getBoundingBox() {
        List<BoundingBox> boxes = Shapes.outline(getType());
        // An outline-less block gives a zero-size box at its own corner here, while Bukkit returns
        // an empty box at the world origin.
        if (boxes.isEmpty()) return new BoundingBox(x, y, z, x, y, z);
        BoundingBox u = boxes.get(0).clone();
        for (BoundingBox b : boxes) u.union(b);
        return u.shift(x, y, z);
    }

    @Override
    public VoxelShape getCollisionShape() {
        List<BoundingBox> boxes = Shapes.collision(getType());
        return new VoxelShape() {
            @Override public Collection<BoundingBox> getBoundingBoxes() {
                return boxes.stream().map(BoundingBox::clone).toList();
            }
            @Override public boolean overlaps(BoundingBox other) {
                for (BoundingBox b : boxes) if (b.overlaps(other)) return true;
                return false;
            }
        };
    }

    @Override
    public BlockState getState() {
        Material type = getType();
        BlockImpl self = this;
        return new BlockState() {
            @Override public Material getType() { return type; }
            @Override public Block getBlock() { return self; }
            @Override public Location getLocation() { return self.getLocation(); }
            @Override public World getWorld() { return world; }
        };
    }

    // ---------------------------------------------------------------- break speed

    /** Tool speed against this block: the tier's speed on blocks the tool mines, swords 15 on cobweb / 1.5 on plants. */
    @Override
    public float getDestroySpeed(ItemStack item) {
        Material tool = item == null ? Material.AIR : item.getType();
        Material m = getType();
        String t = tool.name();
        if (t.endsWith("_SWORD")) return m == Material.COBWEB ? 15f : leafy(m) ? 1.5f : 1f;
        if (tool == Material.SHEARS) return m == Material.COBWEB || m.name().endsWith("_LEAVES") ? 15f
                : m.name().endsWith("_WOOL") ? 5f : m == Material.VINE || m == Material.GLOW_LICHEN ? 2f : 1f;
        String kind = toolKind(tool);
        return kind != null && kind.equals(mineableBy(m)) ? tierSpeed(t) : 1f;
    }

    /** Fraction of the block broken per tick, as the game computes it for the player. */
    @Override
    public float getBreakSpeed(Player player) {
        Material m = getType();
        float hardness = m.getHardness();
        if (hardness < 0) return 0f;
        ItemStack tool = player.getInventory().getItemInMainHand();
        float speed = getDestroySpeed(tool);
        int eff = tool == null ? 0 : tool.getEnchantmentLevel(Enchantment.EFFICIENCY);
        if (speed > 1f && eff > 0) speed += eff * eff + 1;
        PotionEffect haste = player.getPotionEffect(PotionEffectType.HASTE);
        if (haste != null) speed *= 1f + (haste.getAmplifier() + 1) * 0.2f;
        PotionEffect fatigue = player.getPotionEffect(PotionEffectType.MINING_FATIGUE);
        if (fatigue != null) speed *= switch (fatigue.getAmplifier()) {
            case 0 -> 0.3f; case 1 -> 0.09f; case 2 -> 0.0027f; default -> 8.1e-4f;
        };
        ItemStack helmet = player.getInventory().getItem(39);
        boolean aqua = helmet != null && helmet.getEnchantmentLevel(Enchantment.AQUA_AFFINITY) > 0;
        // The water and airborne penalties are fixed fifths, and the BLOCK_BREAK_SPEED and
        // SUBMERGED_MINING_SPEED attributes are never read, whereas the game scales break progress
        // by those attributes, so changing them has no effect in this stub.
        if (player instanceof PlayerImpl p && p.eyesInWater() && !aqua) speed /= 5f;
        if (!player.isOnGround()) speed /= 5f;
        boolean correct = !needsTool(m) || canHarvest(tool == null ? Material.AIR : tool.getType(), m);
        return speed / hardness / (correct ? 30f : 100f);
    }

    private static boolean leafy(Material m) {
        String n = m.name();
        return n.endsWith("_LEAVES") || n.contains("VINE") || n.contains("GRASS") && m != Material.GRASS_BLOCK
                || m == Material.FERN || m == Material.LARGE_FERN || m == Material.DEAD_BUSH || n.equals("COCOA");
    }

    private static String toolKind(Material tool) {
        String t = tool.name();
        for (String k : new String[]{"PICKAXE", "AXE", "SHOVEL", "HOE"}) if (t.endsWith("_" + k)) return k;
        return null;
    }

    private static float tierSpeed(String tool) {
        if (tool.startsWith("WOODEN_")) return 2f;
        if (tool.startsWith("STONE_")) return 4f;
        if (tool.startsWith("IRON_")) return 6f;
        if (tool.startsWith("DIAMOND_")) return 8f;
        if (tool.startsWith("NETHERITE_")) return 9f;
        if (tool.startsWith("GOLDEN_")) return 12f;
        return 1f;
    }

    /** Which tool kind mines the block fast (the game's mineable tags, by name), or null. */
    static String mineableBy(Material m) {
        String n = m.name();
        if (n.endsWith("_LEAVES") || m == Material.HAY_BLOCK || n.startsWith("MOSS_")) return "HOE";
        if (n.contains("DIRT") || n.contains("SAND") && !n.contains("SANDSTONE") || m == Material.GRAVEL || m == Material.CLAY
                || n.contains("SNOW") || m == Material.GRASS_BLOCK || m == Material.MYCELIUM || m == Material.PODZOL
                || m == Material.FARMLAND || n.startsWith("SOUL_")) return "SHOVEL";
        if (n.endsWith("_PLANKS") || n.endsWith("_LOG") || n.endsWith("_WOOD") || n.startsWith("OAK_") || n.startsWith("SPRUCE_")
                || n.startsWith("BIRCH_") || n.contains("CHEST") && m != Material.ENDER_CHEST || m == Material.BARREL
                || m == Material.CRAFTING_TABLE || m == Material.BOOKSHELF || m == Material.LADDER || m == Material.NOTE_BLOCK
                || m == Material.CAMPFIRE || m == Material.BAMBOO) return "AXE";
        if (m.isSolid() && m.isBlock() && (n.contains("STONE") || n.endsWith("_ORE") || n.contains("DEEPSLATE")
                || n.contains("OBSIDIAN") || n.contains("BRICK") || n.endsWith("_BLOCK") && m != Material.SLIME_BLOCK
                && m != Material.HONEY_BLOCK && m != Material.SNOW_BLOCK || n.contains("ICE") || n.startsWith("IRON_")
                || n.contains("GRANITE") || n.contains("DIORITE") || n.contains("ANDESITE") || m == Material.NETHERRACK
                || m == Material.ANCIENT_DEBRIS || m == Material.RESPAWN_ANCHOR || m == Material.SPAWNER
                || m == Material.ENDER_CHEST || m == Material.FURNACE || m == Material.DISPENSER || m == Material.DROPPER
                || m == Material.HOPPER || m == Material.ANVIL || m == Material.OBSERVER || m == Material.LANTERN
                || m == Material.BELL || m == Material.ENCHANTING_TABLE || m == Material.BREWING_STAND
                || m == Material.END_STONE || m == Material.POINTED_DRIPSTONE || m == Material.PISTON
                || m == Material.STICKY_PISTON)) return "PICKAXE";
        return null;
    }

    /** Blocks that drop nothing (and break slowly) without the right tool. */
    static boolean needsTool(Material m) {
        if (m == Material.COBWEB) return true;
        if (m == Material.SNOW || m == Material.SNOW_BLOCK) return true;
        String n = m.name();
        return "PICKAXE".equals(mineableBy(m)) && !n.contains("ICE") && m != Material.GLOWSTONE;
    }

    private static boolean canHarvest(Material tool, Material m) {
        String t = tool.name(), n = m.name();
        if (m == Material.COBWEB) return t.endsWith("_SWORD") || tool == Material.SHEARS;
        if (m == Material.SNOW || m == Material.SNOW_BLOCK) return t.endsWith("_SHOVEL");
        if (!t.endsWith("_PICKAXE")) return false;
        // Tiers are matched by name, so redstone ore drops for any pickaxe here while the game
        // needs iron, and nether gold ore needs iron here while the game accepts any pickaxe.
        int tier = t.startsWith("WOODEN_") || t.startsWith("GOLDEN_") ? 0 : t.startsWith("STONE_") ? 1
                : t.startsWith("IRON_") ? 2 : 3;
        if (n.contains("OBSIDIAN") || m == Material.ANCIENT_DEBRIS || m == Material.NETHERITE_BLOCK
                || m == Material.RESPAWN_ANCHOR) return tier >= 3;
        if (n.contains("DIAMOND") || n.contains("EMERALD") || n.contains("GOLD")) return tier >= 2;
        if (n.contains("IRON") || n.contains("LAPIS") || n.contains("COPPER")) return tier >= 1;
        return true;
    }
}
