package org.braretec.goatanticheat.check.movement.safewalk;

import org.bukkit.Location;
import org.braretec.goatanticheat.check.movement.MovementPhysics;

/**
 * Pure helper: measures how far along the player's motion vector, within [0.0, {@code maxM}], the
 * ground stops supporting them.
 */
public final class EdgeMarginCalculator {

    private EdgeMarginCalculator() {
    }

    /**
     * Steps m from 0 to maxM in 0.01 increments along direction (dx, dz) and returns the first m at
     * which the position has no support; returns {@code maxM + 1.0} if support never ends.
     */
    public static double marginToLoseSupport(final Location loc, final double dx, final double dz,
                                             final double maxM) {
        // One clone is reused for every step. Only x and z change, so y stays at loc's height.
        Location t = loc.clone();
        // The step is 0.01, so maxM = 0.5 makes about 51 support probes.
        for (double m = 0.0; m <= maxM; m += 0.01) {
            t.setX(loc.getX() + dx * m);
            t.setZ(loc.getZ() + dz * m);
            if (!MovementPhysics.hasSupport(t, 0.05)) return m;
        }
        // maxM + 1.0 lies outside [0, maxM], which lets callers tell that no edge was found.
        return maxM + 1.0;
    }
}
