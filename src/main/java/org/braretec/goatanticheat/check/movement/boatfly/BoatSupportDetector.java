package org.braretec.goatanticheat.check.movement.boatfly;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.braretec.goatanticheat.check.movement.MovementPhysics;

/**
 * Decides whether a location is "boat-supported": near water, lava, a bubble
 * column, or a colliding block just below it.
 */
public final class BoatSupportDetector {
    private BoatSupportDetector() {}

    /**
     * True if the location is near water, lava, a bubble column, or a
     * colliding block just below it. A location without a world counts as
     * supported.
     */
    public static boolean boatSupported(Location loc) {
        World w = loc.getWorld();
        // A location without a world can never be judged unsupported.
        if (w == null) return true;
        double y = loc.getY();
        // 3x3 horizontal offsets, 5 vertical samples each.
        double[] offs = { -0.7, 0, 0.7 };
        double[] dys = { -0.5, -0.25, 0, 0.25, 0.5 };
        for (double ox : offs) for (double oz : offs) {
            // Math.floor is used so negative coordinates map to the correct block; a plain cast
            // would turn -0.3 into 0 rather than -1.
            int bx = (int) Math.floor(loc.getX() + ox);
            int bz = (int) Math.floor(loc.getZ() + oz);
            for (double dy : dys) {
                Material m = w.getBlockAt(bx, (int) Math.floor(y + dy), bz).getType();
                if (m == Material.WATER
                        || m == Material.BUBBLE_COLUMN
                        || m == Material.LAVA) return true;
            }
        }
        // Bubble column anywhere in the 8 blocks straight below.
        for (int dy = 1; dy <= 8; dy++) {
            // Starts one block below floor(y), since the blocks around floor(y) were already
            // scanned above.
            Material col = w.getBlockAt(loc.getBlockX(), (int) Math.floor(y) - dy, loc.getBlockZ()).getType();
            if (col == Material.BUBBLE_COLUMN) return true;
        }
        // Collision box ±0.7 horizontally, from 0.5 below to 0.05 above the location.
        return MovementPhysics.boxHasCollision(w,
                loc.getX() - 0.7, y - 0.5, loc.getZ() - 0.7,
                loc.getX() + 0.7, y + 0.05, loc.getZ() + 0.7);
    }
}
