package org.braretec.goatanticheat.check.world.blockreach;

import org.bukkit.Location;
import org.bukkit.block.Block;

/**
 * Eye-to-block reach distance.
 *
 * <p>Distance is measured from the player's eye position to the
 * closest point on the target block's AABB, not the cube centre.
 */
public final class ReachDistance {

    private ReachDistance() {}

    public static double distanceToBlock(Location eye, Block block) {
        /* Closest point on block AABB to eye position. */
        double closestX = clamp(eye.getX(), block.getX(), block.getX() + 1);
        // Clamping each axis to the block's [n, n+1] span gives the nearest box point. An eye
        // inside the block gives 0.
        double closestY = clamp(eye.getY(), block.getY(), block.getY() + 1);
        double closestZ = clamp(eye.getZ(), block.getZ(), block.getZ() + 1);

        // For example, an eye at (0.5, 1.6, 3.0) and block (0, 1, 0) give the closest point (0.5,
        // 1.6, 1.0) and a distance of 2.0.
        return Math.sqrt(
                Math.pow(eye.getX() - closestX, 2)
                        + Math.pow(eye.getY() - closestY, 2)
                        + Math.pow(eye.getZ() - closestZ, 2));
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
