package org.braretec.goatanticheat.check.movement.jesus;

import org.bukkit.Location;
import org.bukkit.Material;

public final class ShallowWaterDetector {

    private ShallowWaterDetector() {}

    /**
     * Scans the three blocks beneath a probe placed at
     * {@code surfaceY - waterSurfaceOffset} for solid non-water blocks.
     *
     * @param feet feet location
     * @param surfaceY water-surface Y
     * @param waterSurfaceOffset offset subtracted from the surface for the probe base
     * @return {@code true} if none of the three blocks below the probe is a
     *         solid non-water block
     */
    public static boolean isDeepEnough(Location feet, double surfaceY, double waterSurfaceOffset) {
        Location probe = feet.clone();
        // The probe keeps the feet X and Z; only Y is moved to the surface minus the offset.
        probe.setY(surfaceY - waterSurfaceOffset);

        for (int dy = 1; dy <= 3; dy++) {
            // A fresh clone per step keeps offsets at 1, 2 and 3. Subtracting on the same location
            // would reach 1, 3 and 6.
            Material mat = probe.clone().subtract(0, dy, 0).getBlock().getType();
            // Non-solid blocks such as air or plants do not count as a shallow bottom.
            if (mat != Material.WATER && mat.isSolid()) {
                return false;
            }
        }
        return true;
    }
}
