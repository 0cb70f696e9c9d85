package org.braretec.goatanticheat.check.movement.boatfly;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;

/**
 * Lenient boat-fly gate: true when water or a solid block is at the location
 * or below it. Samples at 0.5-block steps down to dy=-1.5.
 */
public final class NearWaterOrGroundDetector {
    private NearWaterOrGroundDetector() {}

    public static boolean isNearWaterOrGround(Location loc) {
        // Samples dy 0, 0.5, 1.0 and 1.5; halves are exact in binary, so 1.5 is reached.
        for (double dy = 0; dy <= 1.5; dy += 0.5) {
            Block block = loc.clone().subtract(0, dy, 0).getBlock();
            if (block.getType() == Material.WATER || block.getType().isSolid()) return true;
        }
        return false;
    }
}
