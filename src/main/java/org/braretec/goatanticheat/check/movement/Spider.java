package org.braretec.goatanticheat.check.movement;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerMoveEvent;
import org.braretec.goatanticheat.check.Check;
import org.braretec.goatanticheat.check.movement.spider.ClimbableDetector;
import org.braretec.goatanticheat.check.movement.nofall.LiquidDetector;
import org.braretec.goatanticheat.check.movement.spider.SustainedRatioTracker;
import org.braretec.goatanticheat.data.PlayerData;
import org.braretec.goatanticheat.detection.ExemptionManager;
import org.braretec.goatanticheat.violation.ViolationManager;

/**
 * Spider check - detects sustained upward motion against a solid
 * non-climbable wall, outside liquids, swimming, gliding, flight, vehicles
 * and climbable blocks.
 *
 * <p>Judges the ratio of suspicious ticks in a rolling
 * {@link SustainedRatioTracker} window rather than a consecutive streak, so
 * a steady climb at a fixed per-tick Y delta is still caught.
 */
public class Spider extends Check {

    /** Fraction of the window that must show the suspicious-Y pattern to flag. */
    private static final double SUSPICIOUS_SAMPLE_RATIO = 0.8;
    /** Minimum per-tick upward Y delta for a tick against a wall to count as suspicious. */
    private static final double MIN_UPWARD_PER_TICK = 0.02;

    private final SustainedRatioTracker sustainedRatioTracker = new SustainedRatioTracker();

    public Spider(ViolationManager violationManager) {
        super("Spider", "Movement", violationManager);
    }

    @Override
    public void onMove(PlayerMoveEvent event, PlayerData data) {
        Player player = event.getPlayer();
        UUID id = player.getUniqueId();

        if (ExemptionManager.getInstance().isExemptAny(id)) {
            sustainedRatioTracker.remove(id);
            return;
        }

        // Flight/gliding/swimming/vehicle/liquid legitimately produce sustained
        // upward motion; the window is dropped so those samples never leak
        // into a later evaluation.
        if (player.getAllowFlight() || player.isGliding() ||
                player.isSwimming() || player.isInsideVehicle() || LiquidDetector.isInLiquid(player)) {
            // Dropping the window prevents liquid or flight samples from counting toward a later
            // ratio.
            sustainedRatioTracker.remove(id);
            return;
        }

        // Lagging ticks return before recording, so the window neither gains nor loses samples.
        if (isServerLagging(player)) return;

        if (ClimbableDetector.isOnClimbable(player)) {
            sustainedRatioTracker.remove(id);
            return;
        }

        Location to = event.getTo();
        if (to == null) return;

        double deltaY = to.getY() - event.getFrom().getY();
        // Level or descending ticks are never suspicious, and the wall lookup runs only for ticks
        // that rise at least 0.02.
        boolean ascendingAgainstWall = deltaY >= MIN_UPWARD_PER_TICK
                && MovementPhysics.againstSolidWall(player.getLocation());

        // Non-ascending ticks are still recorded as clean samples, which lowers the ratio.
        SustainedRatioTracker.Result r = sustainedRatioTracker.recordAndEvaluate(id, ascendingAgainstWall);
        // Until the tracker reports an evaluation, the violation level is neither raised nor
        // decayed.
        if (!r.evaluated()) return;

        debugLog(player, String.format("deltaY=%.3f againstWall=%s sustained=%d/%d",
                deltaY, ascendingAgainstWall, r.suspiciousCount(), r.size()));

        // For example, a 20-sample window needs at least 16 suspicious samples.
        if (r.ratio() >= SUSPICIOUS_SAMPLE_RATIO) {
            vlTracker.addViolation(id);
            if (vlTracker.checkAndReset(id, getThreshold())) {
                flag(player, String.format("sustained ascent (%d/%d ticks) against a solid non-climbable wall",
                        r.suspiciousCount(), r.size()));
            }
        } else {
            vlTracker.decay(id, getBuffer());
        }
    }

    @Override
    public void clearData(UUID playerId) {
        super.clearData(playerId);
        sustainedRatioTracker.remove(playerId);
    }
}
