package org.braretec.goatanticheat.check.movement;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerMoveEvent;
import org.braretec.goatanticheat.check.Check;
import org.braretec.goatanticheat.check.movement.step.SingleTickStepDetector;
import org.braretec.goatanticheat.check.movement.step.SustainedRatioTracker;
import org.braretec.goatanticheat.data.PlayerData;
import org.braretec.goatanticheat.detection.ExemptionManager;
import org.braretec.goatanticheat.violation.ViolationManager;

/**
 * Step check - detects an upward Y jump larger than vanilla's step physics
 * allows while the player is grounded at both positions (a mid-jump delta
 * is ordinary jumping, not a step).
 *
 * <p>An exact single-tick step signature is confirmed and cancelled; other
 * oversized steps are judged by their ratio in a rolling window.
 */
public class Step extends Check {

    private static final double VANILLA_STEP_HEIGHT = 0.6;
    /**
     * The step threshold is 0.6 + 0.15 = 0.75; only a rise strictly above that is suspicious.
     */
    private static final double MARGIN = 0.15;
    /** Fraction of the window that must show the suspicious-Y pattern to flag. */
    private static final double SUSPICIOUS_SAMPLE_RATIO = 0.75;

    private final SustainedRatioTracker sustainedRatioTracker =
            new SustainedRatioTracker();

    public Step(ViolationManager violationManager) {
        super("Step", "Movement", violationManager);
    }

    @Override
    public void onMove(PlayerMoveEvent event, PlayerData data) {
        Player player = event.getPlayer();
        UUID id = player.getUniqueId();

        if (ExemptionManager.getInstance().isExemptAny(id)) {
            sustainedRatioTracker.remove(id);
            return;
        }

        if (player.getAllowFlight() || player.isGliding() || player.isSwimming() ||
                player.isInsideVehicle() || data.isTeleportExempt()) {
            sustainedRatioTracker.remove(id);
            return;
        }

        if (isServerLagging(player)) return;

        Location to = event.getTo();
        if (to == null) return;

        double deltaY = to.getY() - event.getFrom().getY();
        // Returning before recording means the window holds only ascending, grounded ticks.
        if (deltaY <= 0) {
            // Descending or level ticks are not samples.
            return;
        }

        // Needs a solid block under the starting position as well as the player's on-ground state.
        // For a start at Y=64.5, the block at Y=63 is checked.
        boolean bothGrounded = event.getFrom().getBlock().getRelative(0, -1, 0).getType().isSolid() && player.isOnGround();
        if (!bothGrounded) return;

        boolean suspicious = deltaY > VANILLA_STEP_HEIGHT + MARGIN;
        // An exact single-tick step goes to the confirmation tracker instead of the ratio window.
        // It returns whether or not it is confirmed, so it never becomes a window sample.
        if (SingleTickStepDetector.isExactStepSignature(player, event.getTo(), event.getFrom(), deltaY)) {
            debugLog(player, String.format("single-tick step deltaY=%.3f grounded both ends", deltaY));
            if (confirmationTracker.recordAndCheck(id, getConfirmationsNeeded())) {
                flag(player, String.format("single-tick step deltaY=%.3f (vanilla max ~0.6 step / 0.42 jump)", deltaY));
                // The move is rolled back only once enough confirmations accumulate.
                event.setTo(event.getFrom());
            }
            return;
        }
        SustainedRatioTracker.Result r = sustainedRatioTracker.recordAndEvaluate(id, suspicious);
        if (!r.evaluated()) return;

        debugLog(player, String.format("deltaY=%.3f sustained=%d/%d", deltaY, r.suspiciousCount(), r.size()));

        // The current tick must be suspicious too. A window above 0.75, such as 15 of 20, still
        // decays on a normal tick.
        if (r.ratio() < SUSPICIOUS_SAMPLE_RATIO || !suspicious) {
            vlTracker.decay(id, getBuffer());
            return;
        }

        vlTracker.addViolation(id);
        if (vlTracker.checkAndReset(id, getThreshold())) {
            flag(player, String.format("deltaY=%.3f while grounded both ends (sustained=%d/%d)", deltaY, r.suspiciousCount(), r.size()));
        }
    }

    @Override
    public void clearData(UUID playerId) {
        super.clearData(playerId);
        sustainedRatioTracker.remove(playerId);
    }
}
