package org.braretec.goatanticheat.check.movement.safewalk;

import org.bukkit.Location;
import org.bukkit.block.Block;

/**
 * Pure geometry: counts how many of the four player-footprint corners are over a non-solid block —
 * i.e. how far the footprint hangs off an edge.
 */
public final class CornerSupportDetector {

    private CornerSupportDetector() {
    }

    /**
     * Returns 0 to 4. halfWidth is the distance from the centre to each side, so 0.3 puts the
     * corners at ±0.3 in x and z.
     */
    public static int countUnsupportedCorners(final Location loc, final double halfWidth) {
        double[] xOffsets = new double[]{-halfWidth, halfWidth};
        double[] zOffsets = new double[]{-halfWidth, halfWidth};
        int unsupported = 0;
        // loc is cloned for each corner, so the caller's Location is not moved.
        for (final double dx : xOffsets) {
            for (final double dz : zOffsets) {
                // Check the block just below each corner.
                Block below = loc.clone().add(dx, -0.1, dz).getBlock();
                // Any solid material counts as support, whatever its collision shape.
                if (!isSupportive(below)) unsupported++;
            }
        }
        return unsupported;
    }

    private static boolean isSupportive(final Block block) {
        return block.getType().isSolid();
    }
}
