/*
 * Analyses bow shots in two ways. At release, onShoot stores the projectile's shooter and distance
 * to the nearest living target within 40 blocks. For bows only, it also tests whether the look
 * direction matches a ballistic aim formula toward a still target 10 to 64 blocks away. When the
 * projectile lands, onProjectileHit consumes that stored record and adds the outcome to the
 * shooter's long-range shot history. A hit rate above 80 percent over at least 4 long-range shots
 * adds violations toward a flag.
 */
package org.braretec.goatanticheat.check.combat;

import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.util.BoundingBox;
import org.braretec.goatanticheat.check.Check;
import org.braretec.goatanticheat.check.combat.autobowaim.AimLockFormula;
import org.braretec.goatanticheat.check.combat.autobowaim.AimLockSampleTracker;
import org.braretec.goatanticheat.check.combat.autobowaim.ProjectileTracker;
import org.braretec.goatanticheat.check.combat.autobowaim.ShotHistoryTracker;
import org.braretec.goatanticheat.check.combat.autobowaim.ShotRecord;
import org.braretec.goatanticheat.check.combat.autobowaim.StillnessCheck;
import org.braretec.goatanticheat.check.combat.autobowaim.TargetFinder;
import org.braretec.goatanticheat.violation.ViolationManager;

public class AutoBowAim extends Check implements Listener {
    private static final int MIN_SHOTS_FOR_ANALYSIS = 4;
    private static final double AIMLOCK_TOLERANCE_DEG = 0.4;
    private static final double AIMLOCK_MIN_DISTANCE = 10.0;
    private static final double AIMLOCK_MAX_DISTANCE = 64.0;
    private static final int AIMLOCK_MIN_SAMPLES = 3;
    private static final int AIMLOCK_MIN_MATCHES = 3;

    private final AimLockSampleTracker aimLockSampleTracker = new AimLockSampleTracker();

    private final Map<UUID, double[]> drawStartRotation = new ConcurrentHashMap<>();

    private final ProjectileTracker projectileTracker = new ProjectileTracker();
    private final ShotHistoryTracker shotHistoryTracker = new ShotHistoryTracker();

    public AutoBowAim(ViolationManager violationManager) {
        super("AutoBowAim", "Combat", violationManager);
    }

    @EventHandler
    public void onShoot(EntityShootBowEvent event) {
        if (!isEnabled()) return;
        if (!(event.getEntity() instanceof Player)) return;
        Player player = (Player) event.getEntity();
        Projectile projectile = event.getProjectile() instanceof Projectile ? (Projectile) event.getProjectile() : null;
        if (projectile == null) return;
        Entity nearestTarget = TargetFinder.findNearestLivingTarget(player, 40.0);
        // Distance is -1 when no target is found; such shots are later ignored on hit because the
        // distance is under 8.
        double dist = nearestTarget != null ? nearestTarget.getLocation().distance(player.getLocation()) : -1.0;
        projectileTracker.onShoot(projectile.getEntityId(), player.getUniqueId(), dist);
        // Only real bows run aim-lock analysis. Errors there are caught and logged so they cannot
        // break event handling, and the projectile was already recorded above.
        if (event.getBow() != null && event.getBow().getType() == Material.BOW) {
            try {
                evaluateAimLock(player, event.getForce());
            } catch (Throwable t) {
                debugLog(player, "aim-lock evaluation skipped: " + t);
            }
        }
    }

    /**
     * Bails out unless both shooter and target are still and the target's bounding-box center lies
     * 10 to 64 blocks from the eye. It then checks the release angles against the formula for
     * every candidate draw time and vertical velocity, and stops at the first match within 0.4
     * degrees on both axes.
     */
    private void evaluateAimLock(Player player, float force) {
        long nowMs = System.currentTimeMillis();
        if (!StillnessCheck.isStill(player.getUniqueId(), nowMs)) {
            return;
        }
        LivingEntity target = TargetFinder.findClientTarget(player, AIMLOCK_MAX_DISTANCE);
        if (target == null) {
            return;
        }
        if (!StillnessCheck.isTargetStill(target, nowMs)) {
            return;
        }
        Location eye = player.getEyeLocation();
        BoundingBox bb = target.getBoundingBox();
        double cx = bb.getCenterX(), cy = bb.getCenterY(), cz = bb.getCenterZ();
        double dist = Math.sqrt((cx - eye.getX()) * (cx - eye.getX())
                + (cy - eye.getY()) * (cy - eye.getY())
                + (cz - eye.getZ()) * (cz - eye.getZ()));
        if (dist < AIMLOCK_MIN_DISTANCE || dist > AIMLOCK_MAX_DISTANCE) {
            return;
        }
        int[] candidateTicks;
        // A force of 0.999 or more is treated as a full draw of 20 ticks.
        if (force >= 0.999f) {
            candidateTicks = new int[]{20};
        } else {
            // Solves force = (p*p + 2p) / 3 for the draw fraction p. For example, force 0.5 gives
            // p = sqrt(2.5) - 1, about 0.581, so n0 = round(11.62) = 12 and the candidates are 11,
            // 12 and 13 ticks to absorb rounding.
            double p = -1.0 + Math.sqrt(1.0 + 3.0 * force);
            int n0 = (int) Math.round(p * 20.0);
            candidateTicks = new int[]{Math.max(0, n0 - 1), n0, n0 + 1};
        }
        double yaw = eye.getYaw();
        double pitch = eye.getPitch();
        boolean match = false;
        // Each candidate draw time is tried with both of these vertical-velocity values for the
        // shooter.
        double[] vys = {0.0, -0.0784};
        for (int ticks : candidateTicks) {
            double pull = AimLockFormula.pullProgress(ticks);
            for (double vy : vys) {
                double[] aim = AimLockFormula.clientAim(eye.getX(), eye.getY(), eye.getZ(), cx, cy, cz, vy, dist, pull);
                // Yaw difference is wrapped so aim on either side of the wraparound compares
                // correctly; pitch is compared directly.
                double dyaw = Math.abs(AimLockFormula.wrapDegrees(yaw - aim[0]));
                double dpitch = Math.abs(pitch - aim[1]);
                if (dyaw <= AIMLOCK_TOLERANCE_DEG && dpitch <= AIMLOCK_TOLERANCE_DEG) {
                    match = true;
                    break;
                }
            }
            if (match) break;
        }
        UUID id = player.getUniqueId();
        AimLockSampleTracker.Result result = aimLockSampleTracker.record(id, match);
        int total = result.total();
        int matches = result.matches();
        debugLog(player, String.format("aim-lock: match=%s dist=%.1f force=%.2f window=%d/%d",
                match, dist, force, matches, total));
        // Needs at least 3 samples and 3 matches in the window, and the current shot must itself
        // match. The window is cleared on a flag so the next flag needs fresh samples.
        if (total >= AIMLOCK_MIN_SAMPLES && matches >= AIMLOCK_MIN_MATCHES && match) {
            aimLockSampleTracker.clearWindow(id);
            flag(player, "AimLock", String.format(
                    "look direction at release matches the ballistic aim formula within %.1f deg on %d of the last %d shots at a still target (dist=%.1f)",
                    AIMLOCK_TOLERANCE_DEG, matches, total, dist));
        }
    }

    @EventHandler
    public void onProjectileHit(ProjectileHitEvent event) {
        if (!isEnabled()) return;
        Projectile projectile = event.getEntity();
        ProjectileTracker.Consumed consumed = projectileTracker.consume(projectile.getEntityId());
        UUID shooterId = consumed.shooterId();
        Double dist = consumed.targetDistance();
        // Projectiles whose consumed record has no shooter, or whose shooter is offline, are
        // ignored.
        if (shooterId == null) return;
        Player shooter = Bukkit.getPlayer(shooterId);
        if (shooter == null) return;
        boolean hitLiving = event.getHitEntity() instanceof LivingEntity;
        // Shots with no stored distance or a nearest target under 8 blocks are not part of the
        // long-range hit rate.
        if (dist == null || dist < 8.0) {
            return;
        }
        // Only the hit flag and distance are filled in; the remaining four fields are zero.
        Deque<ShotRecord> history = shotHistoryTracker.record(shooterId, new ShotRecord(hitLiving, dist, 0,0,0,0));
        if (history.size() < MIN_SHOTS_FOR_ANALYSIS) return;
        ShotHistoryTracker.HitRate hitRateResult = ShotHistoryTracker.evaluate(history);
        long longRangeShots = hitRateResult.longRangeShots();
        if (longRangeShots < MIN_SHOTS_FOR_ANALYSIS) return;
        double hitRate = hitRateResult.hitRate();
        // Example: 5 hits out of 6 long-range shots gives a rate of 0.833, which adds a violation.
        // A rate of 0.80 or below decays the count instead.
        if (hitRate > 0.80) {
            double severity = Math.min(1.0, (hitRate - 0.80) / 0.20);
            vlTracker.addViolation(shooterId);
            if (vlTracker.checkAndReset(shooterId, getThreshold())) {
                flag(shooter, String.format("hitRate=%.2f overShots=%d", hitRate, longRangeShots));
            }
        } else {
            vlTracker.decay(shooterId, getBuffer());
        }
    }

    /**
     * Drops this player's shot history, draw-start rotation and aim-lock window along with the
     * base check data.
     */
    @Override
    public void clearData(UUID playerId) {
        super.clearData(playerId);
        shotHistoryTracker.clear(playerId);
        drawStartRotation.remove(playerId);
        aimLockSampleTracker.remove(playerId);
    }
}
