package org.braretec.goatanticheat.check.combat.aimsnap;

import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;
import org.braretec.goatanticheat.check.combat.killaura.ClientSignatures;

/**
 * The "snapped to a target's bounding-box center" geometry the snap heuristic works with.
 * Uses the aim-error helper in {@link ClientSignatures}: how close this tick's rotation is to
 * the nearest target center, and how close the previous tick's rotation was to that same center.
 */
public final class SnapCenterGeometry {

    private SnapCenterGeometry() {}

    /**
     * The best aim target for the current rotation: whether any nearby living entity was found,
     * the angular error to the best target's bounding-box center this tick, and the angular error
     * to that SAME center at the PREVIOUS tick's rotation (a snap means last tick was far off).
     */
    public record BestTarget(boolean found, double curErrDeg, double prevErrDeg) {}

    /**
     * Scans nearby living entities (excluding dead ones and armor stands) once, picking the one
     * with the lowest current-tick angular error to its bounding-box center, and evaluates the
     * previous-tick angular error toward that same center.
     */
    public static BestTarget findBestTarget(
            Player player,
            double scanRadius,
            double eyeX, double eyeY, double eyeZ,
            float curYaw, float curPitch, float prevYaw, float prevPitch) {
        // This starts at MAX_VALUE so any finite error wins. With no candidate the result is
        // found=false, curErrDeg=MAX_VALUE and prevErrDeg=0.
        double best = Double.MAX_VALUE;
        double bestPre = 0.0;
        boolean any = false;
        for (Entity e : player.getNearbyEntities(scanRadius, scanRadius, scanRadius)) {
            // Armor stands are LivingEntity in Bukkit, so they need their own exclusion.
            if (!(e instanceof LivingEntity living) || living.isDead() || e instanceof ArmorStand) continue;
            BoundingBox box = e.getBoundingBox();
            Vector c = box.getCenter(); // center computed once per entity
            double err = ClientSignatures.aimError(eyeX, eyeY, eyeZ, c.getX(), c.getY(), c.getZ(), curYaw, curPitch);
            // The comparison is strict, so on a tie the first entity scanned keeps the slot.
            if (err < best) {
                best = err;
                // The previous-tick error is computed only for a new best, so bestPre always
                // belongs to the chosen center.
                bestPre = ClientSignatures.aimError(
                        eyeX, eyeY, eyeZ, c.getX(), c.getY(), c.getZ(), prevYaw, prevPitch);
                any = true;
            }
        }
        return new BestTarget(any, best, bestPre);
    }
}
