package org.braretec.goatanticheat.check.combat.velocity;

import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * Pure geometric helpers shared by the velocity sub-detectors.
 * Holds no state -- every method is a function of its arguments.
 */
public final class VelocityPhysics {

    private VelocityPhysics() {}

    /**
     * True when there's headroom to expect upward travel from {@code start}.
     * A probe ray is fired from head height at the center and 4 corner offsets
     * (X ±0.25, Z ±0.25) toward +Y for {@code headroomCheckRise} blocks;
     * any block hit means a ceiling sits in the way. Returns {@code false}
     * on a ceiling hit or a missing world and {@code true} when every ray
     * has free space.
     */
    public static boolean hasHeadroom(Location start, double headroomCheckRise) {
        if (start.getWorld() == null) return false;
        double[][] offsets = {{0.0, 0.0}, {0.25, 0.25}, {-0.25, 0.25}, {0.25, -0.25}, {-0.25, -0.25}};
        for (var o : offsets) {
            RayTraceResult hit = start.getWorld().rayTraceBlocks(
                    start.clone().add(o[0], 1.8, o[1]),
                    new Vector(0, 1, 0),
                    headroomCheckRise,
                    FluidCollisionMode.NEVER,
                    true);
            if (hit != null) return false;
        }
        return true;
    }

    /**
     * Return true if the start/current position (feet or head), or the block
     * below the start, is inside a block that alters motion -- liquid, bubble
     * column, cobweb, ladder, vine, scaffolding, honey block, sweet berry bush,
     * powder snow or trapdoor -- or has no world.
     */
    public static boolean inOddMedium(Location start, Location now) {
        Location[] spots = {
            start,
            start.clone().add(0, 1, 0),
            now,
            now.clone().add(0, 1, 0),
            start.clone().add(0, -0.5, 0)
        };
        for (Location l : spots) {
            // No world means the block cannot be read -- treat as odd medium.
            if (l.getWorld() == null) return true;
            Block b = l.getBlock();
            if (b.isLiquid()) return true;
            String n = b.getType().name();
            if (n.equals("COBWEB")
                    || n.equals("LADDER")
                    || n.equals("SCAFFOLDING")
                    || n.equals("POWDER_SNOW")
                    || n.equals("SWEET_BERRY_BUSH")
                    || n.equals("HONEY_BLOCK")
                    || n.equals("BUBBLE_COLUMN")
                    || n.contains("VINE")        // name-class catches the whole family
                    || n.contains("TRAPDOOR")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Cumulative travel over {@code observeTicks} ticks from a starting
     * {@code impulse} that decays by a factor of 0.91 each tick.
     */
    public static double expectedTravel(double impulse, int observeTicks) {
        double v = impulse;
        double total = 0.0;
        for (int i = 0; i < observeTicks; i++) {
            total += v;
            v *= 0.91;
        }
        return total;
    }
}
