package org.braretec.goatanticheat.check.world.scaffold;

/**
 * Pure math: per-axis deviation between player flat-direction (from eye to a
 * point) and the player's reported yaw / pitch.
 */
public final class AimAngleCalculator {

    /** Result of {@link #diff}: horizontal distance + per-axis angular error. */
    public record Diff(double horizontalDistance, double dy, double dp) {}

    private AimAngleCalculator() {}

    /**
     * @param ex, ey, ez       eye position
     * @param targetX/Y/Z      point the player should be aiming at
     * @param yaw              player yaw (Bukkit convention: 0 = +Z, 90 = -X)
     * @param pitch            player pitch (degrees, +down)
     */
    public static Diff diff(double ex, double ey, double ez,
                            double targetX, double targetY, double targetZ,
                            double yaw, double pitch) {
        double tx = targetX - ex;
        double ty = targetY - ey;
        double tz = targetZ - ez;
        double horizontalDistance = Math.hypot(tx, tz);
        // atan2 measures from +X; subtracting 90 gives Bukkit yaw, so a target at +Z gives 0 and
        // one at -X gives 90.
        double wantYaw = Math.toDegrees(Math.atan2(tz, tx)) - 90;
        // Negated because Bukkit pitch is positive looking down, so a target below the eye gives a
        // positive pitch.
        double wantPitch = -Math.toDegrees(Math.atan2(ty, horizontalDistance));
        // This wraps the difference into [-180, 180) before taking abs; yaw 350 against 10 gives
        // 20, not 340.
        double dy = Math.abs((((yaw - wantYaw) % 360) + 540) % 360 - 180);
        // Pitch is not wrapped, since both pitch values lie within [-90, 90].
        double dp = Math.abs(pitch - wantPitch);
        return new Diff(horizontalDistance, dy, dp);
    }
}
