package org.braretec.goatanticheat.check.misc.freecamaim;

import org.bukkit.Location;
import org.bukkit.util.Vector;

/**
 * Coarse-aim miss evaluator for the freecam aim check.
 *
 * <p>Given a player's eye location, a target centre and radius, the current
 * rotation speed and the player's ping, reports whether the look direction
 * is outside a fair-aim envelope.
 *
 * <p>The spread term treats the target as a cone of angular radius
 * {@code atan2(radius, dist)} around the centre vector. The allowed term is
 * 14 degrees padded by rotation speed (capped at 90, times 1.5) and ping
 * (ping / 15, capped at 20).
 */
public final class CoarseAimEvaluator {

    private CoarseAimEvaluator() {}

    /**
     * @return the evaluation; {@code miss} is true when the angle minus the
     *         spread exceeds the allowed pad
     */
    public static Result evaluate(Location eyeLoc, double cx, double cy, double cz,
            double radius, Double rotSpeed, long pingMs) {
        double vx = cx - eyeLoc.getX(), vy = cy - eyeLoc.getY(), vz = cz - eyeLoc.getZ();
        double dist = Math.sqrt(vx * vx + vy * vy + vz * vz);
        // Closer than 1.5 the target is never a miss, which also keeps the division by dist away
        // from zero.
        if (dist < 1.5) {
            return new Result(false, 0.0, 0.0, 0.0); // too close to evaluate
        }
        Vector dir = eyeLoc.getDirection().normalize();
        double dot = (dir.getX() * vx + dir.getY() * vy + dir.getZ() * vz) / dist;
        // The clamp keeps rounding from pushing the dot just past ±1, where acos would return NaN.
        double angle = Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, dot))));
        double spread = Math.toDegrees(Math.atan2(radius, dist));
        // With rotSpeed 10 and ping 150 ms the pad is 14 + 15 + 10 = 39 degrees. A null speed adds
        // nothing, and a negative speed lowers the pad.
        double allowed = 14.0 + Math.min(90.0, rotSpeed == null ? 0.0 : rotSpeed) * 1.5
                + Math.min(20.0, pingMs / 15.0);
        boolean miss = (angle - spread) > allowed;
        return new Result(miss, angle, spread, allowed);
    }

    /** Result of a single coarse-aim evaluation. */
    public record Result(boolean miss, double angle, double spread, double allowed) {}
}
