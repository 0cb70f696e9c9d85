package org.braretec.goatanticheat.check.world.placevalidity;

import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

/**
 * Pure-math helper for the aim-miss detector. Given the player's eye position,
 * eye direction (unit vector) and the BoundingBox of the block they clicked,
 * computes the angle (degrees) between the look direction and the direction to
 * the block's geometric center.
 *
 * The reported face only constrains WHICH face of the box was hit; the look
 * vector may be anywhere outside the box. So we compute the angle to the box
 * CENTER, not to the face.
 */
public final class AimMissCalculator {

    private AimMissCalculator() {}

    /**
     * Returns the angle in degrees between the player's look direction and the
     * direction from the eye to the geometric center of the given block
     * bounding box. Returns null if the box center is at the eye (degenerate).
     *
     * @param eye        eye position (world coordinates)
     * @param lookDir    normalized look direction
     * @param targetBox  BoundingBox of the clicked block
     */
    public static Double angleToBoxCenterDegrees(Vector eye, Vector lookDir, BoundingBox targetBox) {
        // This is the box midpoint per axis; for a full block at x = 10 it gives (10 + 11) / 2 =
        // 10.5.
        double cx = (targetBox.getMinX() + targetBox.getMaxX()) / 2.0;
        double cy = (targetBox.getMinY() + targetBox.getMaxY()) / 2.0;
        double cz = (targetBox.getMinZ() + targetBox.getMaxZ()) / 2.0;

        Vector toCenter = new Vector(cx - eye.getX(), cy - eye.getY(), cz - eye.getZ());
        double len = toCenter.length();
        // Below 0.05 blocks the direction to the center is too unstable to mean anything, and a
        // zero length would make normalize divide by zero.
        if (len < 0.05) return null; // eye at the block center; degenerate
        toCenter.normalize();

        // lookDir must be a unit vector; otherwise this is not a cosine, and the clamp below would
        // quietly cap it.
        double dot = lookDir.dot(toCenter);
        // Clamp against floating-point overshoot. acos domain is [-1, 1].
        dot = Math.max(-1.0, Math.min(1.0, dot));
        // The result lies in [0, 180]: 0 means looking straight at the center, and a dot of 0.5
        // gives 60 degrees.
        return Math.toDegrees(Math.acos(dot));
    }
}
