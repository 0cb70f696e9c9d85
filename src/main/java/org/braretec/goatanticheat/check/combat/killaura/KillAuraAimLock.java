/*
 * Watches melee damage dealt by a player to a living entity and measures the angle between the
 * player's view and the point of the target's hitbox nearest the eye. For each player it keeps the
 * last twelve errors, each with its yaw and pitch. Once eight are stored, it needs at least 70% of
 * them at or below 0.75 degrees, and a yaw or pitch spread of at least one degree across the
 * window. When both hold, the share becomes a confidence that feeds the violation tracker, and the
 * player is flagged when the tracker reports the threshold.
 */
package org.braretec.goatanticheat.check.combat.killaura;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.util.BoundingBox;
import org.braretec.goatanticheat.check.Check;
import org.braretec.goatanticheat.check.combat.SelfDamageCauses;
import org.braretec.goatanticheat.violation.ViolationManager;

public class KillAuraAimLock extends Check implements Listener {

    private static final int AIM_LOCK_WINDOW = 12;
    private static final int AIM_LOCK_MIN_SAMPLES = 8;
    private static final double AIM_LOCK_MAX_ERROR_DEG = 0.75;
    private static final double AIM_LOCK_MIN_RATIO = 0.7;
    private static final double AIM_LOCK_MIN_SPREAD_DEG = 1.0;
    /**
     * Each entry is {aim error, yaw, pitch}, oldest first; every read and change of a deque
     * happens inside a block synchronized on that deque.
     */
    private final Map<UUID, Deque<double[]>> aimLockHistory = new ConcurrentHashMap<>();

    /**
     * Type V: flags when most recent hits aim almost exactly at the point of the target's
     * hitbox closest to the eye while the view keeps moving.
     */
    public KillAuraAimLock(final ViolationManager vm) { super("KillAuraAimLock", "Combat", vm); }

    @EventHandler
    public void onAttack(final EntityDamageByEntityEvent event) {
        if (!isEnabled() || event.isCancelled()) return;
        // Sweep hits on nearby entities follow a primary hit, so they give no aim sample of their
        // own.
        if (event.getCause() == EntityDamageEvent.DamageCause.ENTITY_SWEEP_ATTACK) {
            return;
        }
        // Self-inflicted damage is not an attack.
        if (SelfDamageCauses.isSelfInflicted(event.getCause())) return;
        if (!(event.getDamager() instanceof Player player)) return;
        if (!(event.getEntity() instanceof LivingEntity target)) return;
        final UUID id = player.getUniqueId();
        if (CombatExempt.skip(id)) {
            return;
        }

        // Distance to the NEAREST hitbox point.
        final Location eye = player.getEyeLocation();
        final BoundingBox box = target.getBoundingBox();
        final double[] c = ClientSignatures.closestPoint(
                eye.getX(), eye.getY(), eye.getZ(),
                box.getMinX(), box.getMinY(), box.getMinZ(),
                box.getMaxX(), box.getMaxY(), box.getMaxZ());
        final double dx = eye.getX() - c[0];
        final double dy = eye.getY() - c[1];
        final double dz = eye.getZ() - c[2];
        final double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (dist < 0.8) {
            return; // too close for a meaningful aim error
        }

        // The error is measured against the clamped closest point rather than the box centre, so a
        // view aimed straight at that point scores near zero.
        final Location look = player.getLocation();
        final double err = ClientSignatures.aimError(
                eye.getX(), eye.getY(), eye.getZ(), c[0], c[1], c[2], look.getYaw(), look.getPitch());

        // At twelve entries the oldest is dropped before the new one is added, so the window
        // slides by one each hit.
        final Deque<double[]> hist = aimLockHistory.computeIfAbsent(id, k -> new ArrayDeque<>(AIM_LOCK_WINDOW));
        synchronized (hist) {
            if (hist.size() >= AIM_LOCK_WINDOW) {
                hist.pollFirst();
            }
            hist.addLast(new double[] {err, look.getYaw(), look.getPitch()});
            if (hist.size() < AIM_LOCK_MIN_SAMPLES) {
                return;
            }
            int good = 0;
            double minYaw = Double.MAX_VALUE;
            double maxYaw = -Double.MAX_VALUE;
            double minPitch = Double.MAX_VALUE;
            double maxPitch = -Double.MAX_VALUE;
            // The oldest entry's yaw is the reference, so every yaw in the window is measured as a
            // wrapped offset from it.
            final double refYaw = hist.peekFirst()[1];
            for (final double[] h : hist) {
                if (h[0] <= AIM_LOCK_MAX_ERROR_DEG) {
                    good++;
                }
                // Yaw spread relative to a wrapped reference, so crossing the 360°/0° seam
                // does not look like a huge sweep.
                final double y = ClientSignatures.wrap(h[1] - refYaw);
                minYaw = Math.min(minYaw, y);
                maxYaw = Math.max(maxYaw, y);
                minPitch = Math.min(minPitch, h[2]);
                maxPitch = Math.max(maxPitch, h[2]);
            }
            // Example: 9 hits of 12 within 0.75 degrees gives a ratio of 0.75, which passes the
            // 0.7 minimum.
            final double ratio = (double) good / hist.size();
            // A perfectly still aim does not count.
            final boolean aimMoves = (maxYaw - minYaw) >= AIM_LOCK_MIN_SPREAD_DEG
                    || (maxPitch - minPitch) >= AIM_LOCK_MIN_SPREAD_DEG;
            if (ratio < AIM_LOCK_MIN_RATIO || !aimMoves) {
                return;
            }
            // A ratio of 0.7 maps to 0.4 and 1.0 maps to 1.0; for example, 0.85 gives 0.4 +
            // 0.5*0.6 = 0.7.
            final double rawConf = Math.min(1.0, 0.4 + ((ratio - AIM_LOCK_MIN_RATIO) / (1.0 - AIM_LOCK_MIN_RATIO)) * 0.6);
            final double confidence = applySensitivity("V", rawConf);
            if (confidence < 0.2) {
                return;
            }
            // Higher confidence adds a larger VL gain.
            final double gain = 1.0 + 1.2000000000000002 * Math.min(1.0, confidence);
            // With confidence 0.7 the gain is 1 + 1.2*0.7 = 1.84, the same value passed in both
            // gain positions.
            vlTracker.addViolation(id, confidence, 0.2, gain, gain);
            // The report and debug line are produced only when checkAndReset returns true for the
            // configured threshold.
            if (vlTracker.checkAndReset(id, getThreshold())) {
                final String detail = String.format(
                        "%d/%d đòn lệch <= %.2f độ so với điểm gần nhất của hitbox",
                        good, hist.size(), AIM_LOCK_MAX_ERROR_DEG);
                flag(player, detail);
                debugLog(player, "Type V aim-lock: " + detail);
            }
        }
    }

    /**
     * The parent's per-player data is cleared first, then this check's aim history.
     */
    @Override
    public void clearData(final UUID playerId) {
        super.clearData(playerId);
        aimLockHistory.remove(playerId);
    }
}
