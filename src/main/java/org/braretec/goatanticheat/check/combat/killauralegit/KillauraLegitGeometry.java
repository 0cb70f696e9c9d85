package org.braretec.goatanticheat.check.combat.killauralegit;

import org.bukkit.Location;
import org.bukkit.entity.Enemy;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

public final class KillauraLegitGeometry {

    private KillauraLegitGeometry() {}

    /** @return Pearson product-moment correlation coefficient, {@code [-1, 1]}; 0 when either input has zero variance (undefined r). */
    public static double pearsonCorrelation(double[] x, double[] y) {
        // y must be at least as long as x. An empty x gives NaN rather than 0.
        int n = x.length;
        double meanX = 0, meanY = 0;
        for (int i = 0; i < n; i++) { meanX += x[i]; meanY += y[i]; }
        meanX /= n; meanY /= n;
        double cov = 0, varX = 0, varY = 0;
        for (int i = 0; i < n; i++) {
            double dx = x[i] - meanX, dy = y[i] - meanY;
            cov += dx * dy; varX += dx * dx; varY += dy * dy;
        }
        if (varX <= 0 || varY <= 0) return 0;
        return cov / Math.sqrt(varX * varY);
    }

    /** Signed angle difference wrapped to [-180, 180] degrees. */
    public static double angleDiff(double a, double b) {
        // Java's % keeps the dividend's sign, so diff starts in (-360, 360) before wrapping. For
        // example, angleDiff(350, 10) gives 340, which wraps to -20.
        double diff = (a - b) % 360.0;
        if (diff < -180.0) diff += 360.0;
        if (diff > 180.0) diff -= 360.0;
        return diff;
    }

    /**
     * Angular distance from the player's current view direction to the closest point on the
     * target's axis-aligned bounding box.
     */
    public static double residualToClosestPoint(Player player, Entity target) {
        Location eye = player.getEyeLocation();
        BoundingBox bb = target.getBoundingBox();
        // Clamping the eye position into the box yields the box point nearest the eye.
        double px = Math.max(bb.getMinX(), Math.min(eye.getX(), bb.getMaxX()));
        double py = Math.max(bb.getMinY(), Math.min(eye.getY(), bb.getMaxY()));
        double pz = Math.max(bb.getMinZ(), Math.min(eye.getZ(), bb.getMaxZ()));
        double dx = px - eye.getX(), dy = py - eye.getY(), dz = pz - eye.getZ();
        // Minecraft yaw: 0 faces +Z and 90 faces -X, hence atan2(-dx, dz). Pitch is negative when
        // looking up.
        double yaw = Math.toDegrees(Math.atan2(-dx, dz));
        // If the eye is inside the box, all deltas are 0 and the target angle becomes yaw 0, pitch
        // 0.
        double hz = Math.sqrt(dx * dx + dz * dz);
        double pitch = Math.toDegrees(-Math.atan2(dy, hz));
        return Math.hypot(angleDiff(yaw, eye.getYaw()), pitch - eye.getPitch());
    }

    /** @return {@code {yaw, pitch}} in degrees (same coordinate system as a Minecraft player's
     *  {@code Location.getYaw/getPitch}). */
    public static double[] angleToTarget(Player player, Entity target) {
        // Aims at the target's vertical midpoint, not its eye or the closest box point.
        Vector toTarget = target.getLocation().add(0, target.getHeight() / 2.0, 0)
                .subtract(player.getEyeLocation()).toVector();
        double yaw = Math.toDegrees(Math.atan2(-toTarget.getX(), toTarget.getZ()));
        double horizontalDist = Math.sqrt(toTarget.getX() * toTarget.getX() + toTarget.getZ() * toTarget.getZ());
        double pitch = Math.toDegrees(-Math.atan2(toTarget.getY(), horizontalDist));
        return new double[]{yaw, pitch};
    }

    /** Nearest living {@link Enemy}/{@link Player} within {@code rangeBlocks} of {@code player}, or
     *  null if none is found. */
    public static Entity findNearestCombatTarget(Player player, double rangeBlocks) {
        Entity nearest = null;
        // Starting at range squared keeps only entities strictly within that distance of the
        // player's feet, which trims the corners of the cubic search box.
        double nearestDistSq = rangeBlocks * rangeBlocks;
        for (Entity nearby : player.getNearbyEntities(rangeBlocks, rangeBlocks, rangeBlocks)) {
            if (nearby instanceof Enemy || nearby instanceof Player) {
                if (nearby instanceof LivingEntity living && living.isDead()) continue;
                double distSq = nearby.getLocation().distanceSquared(player.getLocation());
                if (distSq < nearestDistSq) {
                    nearestDistSq = distSq;
                    nearest = nearby;
                }
            }
        }
        return nearest;
    }

    /** Monotonic clock in milliseconds. */
    public static long nowMs() {
        return System.nanoTime() / 1_000_000;
    }
}
