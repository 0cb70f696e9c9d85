package org.braretec.goatanticheat.check.movement.safewalk;

import org.bukkit.Location;
import org.bukkit.World;
import org.braretec.goatanticheat.check.movement.MovementPhysics;

/**
 * Stateless geometry helpers: probes world collision to predict whether the player's position a little
 * ahead along their motion will still have ground under the feet.
 */
public final class EdgeGeometry {

    private EdgeGeometry() {
    }

    /**
     * Returns true if a player moving by {@code mv} (dx, dz) per tick from {@code loc} would find no
     * collision in a player-sized box shifted down by 0.6 at the predicted position, i.e. they'd be
     * over an edge.
     */
    public static boolean predictedEdge(final Location loc, final double[] mv, final double halfWidth) {
        World w = loc.getWorld();
        // Each tick's motion is scaled by 1.1 and then doubled: dx = 0.2 predicts x + 0.44. mv[0]
        // is dx and mv[1] is dz.
        double px = loc.getX() + mv[0] * 1.1 * 2; // Look two ticks ahead.
        double pz = loc.getZ() + mv[1] * 1.1 * 2;
        // The box runs from 0.6 below the feet to 1.2 above them, a 1.8-tall box lowered by 0.6.
        return !MovementPhysics.boxHasCollision(w,
                px - halfWidth, loc.getY() - 0.6, pz - halfWidth,
                px + halfWidth, loc.getY() + 1.8 - 0.6, pz + halfWidth);
    }
}
