// Stand-in server for the Paper host: block shapes by Material (collision, outline and fluid), in block-local coordinates.
package standin.server;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.util.BoundingBox;

/**
 * Each block in its default state (bottom slab, stairs facing north, ladder on a north wall,
 * unconnected fence, closed bottom trapdoor, one snow layer). A block has a collision box iff
 * {@link Material#isSolid()}; the outline (what a player aims at) also covers plants and the like.
 */
public final class Shapes {

    private Shapes() {}

    /** Height of a source fluid block's surface with no fluid above (8/9). */
    public static final double FLUID_SOURCE_HEIGHT = 8.0 / 9.0;

    private static final Map<Material, List<BoundingBox>> COLLISION = new EnumMap<>(Material.class);
    private static final Map<Material, List<BoundingBox>> OUTLINE = new EnumMap<>(Material.class);

    /** Box in sixteenths of a block, as the game's tables write them. */
    private static BoundingBox px(double x1, double y1, double z1, double x2, double y2, double z2) {
        return new BoundingBox(x1 / 16, y1 / 16, z1 / 16, x2 / 16, y2 / 16, z2 / 16);
    }

    public static List<BoundingBox> collision(Material m) {
        return COLLISION.computeIfAbsent(m, Shapes::computeCollision);
    }

    public static List<BoundingBox> outline(Material m) {
        return OUTLINE.computeIfAbsent(m, Shapes::computeOutline);
    }

    /** WATER for water and always-waterlogged plants, LAVA for lava, else null. */
    public static Material fluid(Material m) {
        return switch (m) {
            case WATER, BUBBLE_COLUMN, KELP, KELP_PLANT, SEAGRASS, TALL_SEAGRASS -> Material.WATER;
            case LAVA -> Material.LAVA;
            default -> null;
        };
    }

    public static boolean isClimbable(Material m) {
        String n = m.name();
        return m == Material.LADDER || m == Material.SCAFFOLDING || n.equals("VINE") || n.contains("VINES");
    }

    private static List<BoundingBox> computeCollision(Material m) {
        if (!m.isBlock() || !m.isSolid()) return List.of();
        String n = m.name();
        if (n.endsWith("_SLAB")) return List.of(px(0, 0, 0, 16, 8, 16));
        if (n.endsWith("_STAIRS")) return List.of(px(0, 0, 0, 16, 8, 16), px(0, 8, 0, 16, 16, 8));
        if (n.endsWith("_FENCE")) return List.of(px(6, 0, 6, 10, 24, 10));
        if (n.endsWith("_FENCE_GATE")) return List.of(px(0, 0, 6, 16, 24, 10));
        if (n.endsWith("_WALL")) return List.of(px(4, 0, 4, 12, 24, 12));
        if (n.endsWith("_PANE") || m == Material.IRON_BARS) return List.of(px(7, 0, 7, 9, 16, 9));
        if (n.endsWith("_CARPET")) return List.of(px(0, 0, 0, 16, 1, 16));
        if (n.endsWith("_BED")) return List.of(px(0, 0, 0, 16, 9, 16));
        if (n.endsWith("_DOOR")) return List.of(px(0, 0, 13, 16, 16, 16));
        if (n.endsWith("_TRAPDOOR")) return List.of(px(0, 0, 0, 16, 3, 16));
        return switch (m) {
            case LADDER -> List.of(px(0, 0, 13, 16, 16, 16));
            case CHEST, TRAPPED_CHEST, ENDER_CHEST -> List.of(px(1, 0, 1, 15, 14, 15));
            case SOUL_SAND -> List.of(px(0, 0, 0, 16, 14, 16));
            case HONEY_BLOCK -> List.of(px(1, 0, 1, 15, 15, 15));
            case FARMLAND, DIRT_PATH -> List.of(px(0, 0, 0, 16, 15, 16));
            case CACTUS -> List.of(px(1, 0, 1, 15, 15, 15));
            case LILY_PAD -> List.of(px(1, 0, 1, 15, 1.5, 15));
            case BIG_DRIPLEAF -> List.of(px(0, 11, 0, 16, 15, 16));
            case ENCHANTING_TABLE -> List.of(px(0, 0, 0, 16, 12, 16));
            case END_PORTAL_FRAME -> List.of(px(0, 0, 0, 16, 13, 16));
            case CAMPFIRE -> List.of(px(0, 0, 0, 16, 7, 16));
            case BREWING_STAND -> List.of(px(1, 0, 1, 15, 2, 15), px(7, 2, 7, 9, 14, 9));
            case HOPPER -> List.of(px(0, 10, 0, 16, 16, 16), px(4, 4, 4, 12, 10, 12));
            case LANTERN -> List.of(px(5, 0, 5, 11, 7, 11), px(6, 7, 6, 10, 9, 10));
            case BAMBOO -> List.of(px(6.5, 0, 6.5, 9.5, 16, 9.5));
            case POINTED_DRIPSTONE -> List.of(px(5, 0, 5, 11, 16, 11));
            case MOSS_CARPET -> List.of(px(0, 0, 0, 16, 1, 16));
            case BELL -> List.of(px(4, 4, 4, 12, 16, 12));
            default -> List.of(new BoundingBox(0, 0, 0, 1, 1, 1));
        };
    }

    private static List<BoundingBox> computeOutline(Material m) {
        List<BoundingBox> c = collision(m);
        if (!c.isEmpty()) return c;
        if (!m.isBlock() || m.isAir() || m == Material.WATER || m == Material.BUBBLE_COLUMN || m == Material.LAVA || m == Material.LIGHT || m == Material.STRUCTURE_VOID || m == Material.FIRE) {
            return List.of();
        }
        String n = m.name();
        if (m == Material.SNOW) return List.of(px(0, 0, 0, 16, 2, 16));
        if (n.contains("RAIL")) return List.of(px(0, 0, 0, 16, 2, 16));
        if (n.endsWith("_PRESSURE_PLATE")) return List.of(px(1, 0, 1, 15, 1, 15));
        if (n.contains("TORCH")) return List.of(px(6, 0, 6, 10, 10, 10));
        if (n.endsWith("_BUTTON")) return List.of(px(5, 0, 6, 11, 2, 10));
        if (m == Material.LEVER) return List.of(px(4, 0, 5, 12, 6, 11));
        if (n.endsWith("_SIGN")) return List.of(px(4, 0, 4, 12, 16, 12));
        if (m == Material.REDSTONE_WIRE) return List.of(px(3, 0, 3, 13, 1, 13));
        if (m == Material.VINE || m == Material.GLOW_LICHEN) return List.of(px(0, 0, 15, 16, 16, 16));
        if (m == Material.COBWEB || m == Material.SCAFFOLDING || m == Material.POWDER_SNOW
                || m == Material.NETHER_PORTAL || m == Material.END_PORTAL) {
            return List.of(new BoundingBox(0, 0, 0, 1, 1, 1));
        }
        // Plants, flowers, grass, crops, vines hanging, coral: a centred plant box.
        return List.of(px(2, 0, 2, 14, 13, 14));
    }
}
