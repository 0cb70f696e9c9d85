package org.braretec.goatanticheat.check.movement.elytrafly;

import org.bukkit.Location;
import org.bukkit.Material;

/**
 * Measures how far the location is above the nearest solid block, water or
 * lava below it. Scans up to 30 blocks; beyond that returns 31.
 */
public final class SurfaceHeightDetector {

    private SurfaceHeightDetector() {
    }

    public static double heightAboveSurface(Location loc) {
        // Returns whole-block distances; 0 means the block at the location itself is solid, water
        // or lava.
        for (int dy = 0; dy <= 30; dy++) {
            Material type = loc.clone().subtract(0, dy, 0).getBlock().getType();
            if (type.isSolid() || type == Material.WATER || type == Material.LAVA) {
                return dy;
            }
        }
        return 31.0;
    }
}
