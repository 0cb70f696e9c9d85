/*
 * Detects players who keep moving too fast, or keep sprinting, while a hand is raised or a shield
 * is blocking. Each move event first checks item use: letting go resets the hand-raise timer and
 * the sprint streak. The tests only start 250 ms into a raise, and are skipped for exempt, flying,
 * riding, gliding or swimming players and for 800 ms after a velocity event recorded by
 * onVelocity. Two tests then run on the horizontal move distance: a sprint streak for certain use
 * actions, and a speed cap whose results feed a rolling suspicious-ratio tracker that drives the
 * inherited violation counter.
 */
package org.braretec.goatanticheat.check.combat;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerVelocityEvent;
import org.braretec.goatanticheat.check.Check;
import org.braretec.goatanticheat.check.combat.noslowcombat.HandRaiseTracker;
import org.braretec.goatanticheat.check.combat.noslowcombat.SpeedCapCalculator;
import org.braretec.goatanticheat.check.combat.noslowcombat.SprintStreakTracker;
import org.braretec.goatanticheat.check.combat.noslowcombat.SuspiciousRatioTracker;
import org.braretec.goatanticheat.check.combat.noslowcombat.UseAction;
import org.braretec.goatanticheat.check.combat.noslowcombat.UseActionClassifier;
import org.braretec.goatanticheat.check.combat.noslowcombat.VelocityEventTracker;
import org.braretec.goatanticheat.data.PlayerData;
import org.braretec.goatanticheat.detection.BedrockPlayerDetector;
import org.braretec.goatanticheat.detection.ExemptionManager;
import org.braretec.goatanticheat.violation.ViolationManager;

public class NoSlowCombat extends Check implements Listener {

    /**
     * Until six samples are recorded the ratio test returns early, so a few fast moves cannot
     * decide anything on their own.
     */
    private static final int MIN_SAMPLES = 6;
    private static final double SUSPICIOUS_SAMPLE_RATIO = 0.7;

    private static final long RAISE_GRACE_MS = 250;

    private static final int SPRINT_STREAK_FLAG = 8;

    private static final double SPRINT_MIN_SPEED = 0.15;

    private static final long KNOCKBACK_SKIP_MS = 800;

    private final SprintStreakTracker sprintStreakTracker = new SprintStreakTracker();
    private final VelocityEventTracker velocityEventTracker = new VelocityEventTracker();
    private final SuspiciousRatioTracker suspiciousRatioTracker = new SuspiciousRatioTracker();
    private final HandRaiseTracker handRaiseTracker = new HandRaiseTracker();

    public NoSlowCombat(ViolationManager violationManager) {
        super("NoSlowCombat", "Combat", violationManager);
    }

    /**
     * Cancelled velocity events are recorded too, since the handler neither checks cancellation
     * nor sets ignoreCancelled.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onVelocity(PlayerVelocityEvent event) {
        velocityEventTracker.record(event.getPlayer().getUniqueId(), nowMs());
    }

    @Override
    public void onMove(PlayerMoveEvent event, PlayerData data) {
        Player player = event.getPlayer();

        boolean usingItem = player.isHandRaised() || player.isBlocking();

        UUID id = player.getUniqueId();
        // Clearing the raise start here means the next raise starts the 250 ms grace again from
        // zero.
        if (!usingItem) {
            handRaiseTracker.clear(id);
            sprintStreakTracker.reset(id);
            return;
        }

        long now = nowMs();
        long heldMs = handRaiseTracker.markAndElapsed(id, now);
        // Example: an item held for 200 ms returns here; from 250 ms onward the move is checked.
        if (heldMs < RAISE_GRACE_MS)
            return;

        if (ExemptionManager.getInstance().isExemptAny(id))
            return;

        if (player.getAllowFlight() || player.isInsideVehicle() || player.isGliding() || player.isSwimming())
            return;

        // The streak is reset as well as skipped, so a push cannot carry a streak across the
        // knockback gap.
        if (velocityEventTracker.recentlyPushed(id, now, KNOCKBACK_SKIP_MS)) {
            sprintStreakTracker.reset(id);
            return;
        }

        double dx = event.getTo().getX() - event.getFrom().getX();
        double dz = event.getTo().getZ() - event.getFrom().getZ();
        // Only horizontal displacement counts; vertical motion from jumps or falls never adds to
        // the speed.
        double horizontalSpeed = Math.sqrt(dx * dx + dz * dz);

        UseAction action = UseActionClassifier.classify(player);

        boolean sprintCheckable = action == UseAction.EATING_OR_DRINKING
                || action == UseAction.BOW_DRAW
                || action == UseAction.CROSSBOW
                || action == UseAction.BLOCKING_SHIELD;

        // Bedrock players are excluded from the sprint test only; they still go through the
        // speed-cap test below.
        if (sprintCheckable && BedrockPlayerDetector.getInstance().isBedrockPlayer(player)) {
            sprintCheckable = false;
        }

        // The streak counts consecutive moves that meet all three conditions; any other checked
        // move resets it.
        if (sprintCheckable && player.isSprinting() && horizontalSpeed > SPRINT_MIN_SPEED) {

            int streak = sprintStreakTracker.increment(id);
            // Example: the eighth qualifying move in a row reaches 8, flags, and resets the streak
            // so counting starts over.
            if (streak >= SPRINT_STREAK_FLAG) {
                sprintStreakTracker.reset(id);
                flag(player, "Sprint", String.format(
                        "sprinting for %d consecutive moves while using %s (speed=%.3f); vanilla stops the sprint the moment an item is used",
                        streak, action, horizontalSpeed));
            }

        } else {
            sprintStreakTracker.reset(id);
        }

        // This sits after the sprint test, so a lagging server suppresses only the speed-cap test.
        if (isServerLagging(player))
            return;

        double compensatedCap = SpeedCapCalculator.expectedUseSpeedCap(player)
                + pingCompensation(player, 0.01, 0.05);
        boolean suspicious = horizontalSpeed > compensatedCap;

        // Every checked move is recorded, suspicious or not, so the ratio compares fast moves
        // against all recent moves.
        SuspiciousRatioTracker.Result result = suspiciousRatioTracker.record(id, suspicious);
        if (result.sampleSize() < MIN_SAMPLES)
            return;
        long suspiciousCount = result.suspiciousCount();
        double sampleRatio = result.ratio();

        debugLog(player, String.format("speed=%.3f cap=%.3f sustained=%d/%d",
                horizontalSpeed, compensatedCap, suspiciousCount, result.sampleSize()));

        // Both a sustained ratio of at least 0.7 and the current move being over the cap are
        // required; e.g. 5 of 7 samples gives 0.714 but only counts if this move is also fast, and
        // every other case decays the counter by the buffer.
        if (sampleRatio >= SUSPICIOUS_SAMPLE_RATIO && suspicious) {
            vlTracker.addViolation(id);
            if (vlTracker.checkAndReset(id, getThreshold())) {
                flag(player, String.format("speed=%.3f while using item (cap=%.3f, sustained=%d/%d)",
                        horizontalSpeed, compensatedCap, suspiciousCount, result.sampleSize()));
            }
        } else {
            vlTracker.decay(id, getBuffer());
        }
    }

    @Override
    public void clearData(UUID playerId) {
        super.clearData(playerId);
        suspiciousRatioTracker.clear(playerId);
        handRaiseTracker.clear(playerId);
        sprintStreakTracker.reset(playerId);
        velocityEventTracker.clear(playerId);
    }

    // Monotonic clock, in milliseconds.
    private static long nowMs() {
        return System.nanoTime() / 1_000_000L;
    }
}
