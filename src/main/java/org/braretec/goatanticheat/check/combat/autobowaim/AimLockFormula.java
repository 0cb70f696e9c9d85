package org.braretec.goatanticheat.check.combat.autobowaim;

/**
 * Stateless maths shared by the bow aim check: draw progress, expected aim angles, and yaw
 * wrapping.
 */
public final class AimLockFormula {

    private AimLockFormula() {}

    // Bow draw progress for the given draw ticks, capped at 1.0.
    public static double pullProgress(int ticks) {
        double f = ticks / 20.0d;
        // Curve from draw time to progress: 10 ticks gives f = 0.5 and (0.25 + 1.0) / 3 ≈ 0.417;
        // 20 ticks gives 1.0. Longer draws stay at 1.0.
        f = (f * f + f * 2.0d) / 3.0d;
        return f > 1.0d ? 1.0d : f;
    }

    // Estimated {yaw, pitch} from the eye position to the target, compensating for arrow drop over the flight time.
    public static double[] clientAim(double ex, double ey, double ez,
                                     double cx, double cy, double cz,
                                     double vy, double dist, double pull) {
        // The 0.5 floor keeps the flight time finite when pull is 0.
        double v = Math.max(0.5d, pull * 3.0d);
        double time = dist / v;
        double px = cx;
        double py = cy + 0.025d * time * time + vy * time * 0.5d;
        double pz = cz;
        double dx = px - ex;
        double dy = py - ey;
        double dz = pz - ez;
        double yaw = Math.toDegrees(Math.atan2(dz, dx)) - 90.0d;
        double pitch = -Math.toDegrees(Math.atan2(dy, Math.hypot(dx, dz)));
        pitch = Math.max(-90.0d, Math.min(90.0d, pitch));
        return new double[] {yaw, pitch};
    }

    /**
     * Maps any angle into [-180, 180), for example 190 to -170 and -190 to 170.
     */
    public static double wrapDegrees(double d) {
        // Java % keeps the sign of the dividend, so both corrections below are needed.
        d %= 360.0d;
        if (d >= 180.0d) d -= 360.0d;
        if (d < -180.0d) d += 360.0d;
        return d;
    }
}
