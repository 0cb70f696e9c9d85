package org.braretec.goatanticheat.check.movement;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerMoveEvent;
import org.braretec.goatanticheat.check.Check;
import org.braretec.goatanticheat.check.movement.speed.MomentumTracker;
import org.braretec.goatanticheat.check.movement.speed.SustainedAverageTracker;
import org.braretec.goatanticheat.data.PlayerData;
import org.braretec.goatanticheat.detection.ExemptionManager;
import org.braretec.goatanticheat.violation.ViolationManager;

/**
 * Speed check (horizontal X/Z plane) - three patterns are caught here:
 *
 * <ul>
 *   <li><b>Spike:</b> per-tick horizontal displacement above
 *       {@link #PER_TICK_SANITY}; the move itself is cancelled once flagged.
 *   <li><b>Sustained:</b> an average speed above what is expected for the
 *       player's state (see {@link SustainedAverageTracker}).
 *   <li><b>Momentum:</b> horizontal velocity that does not follow vanilla
 *       physics (see {@link MomentumTracker}); counts double.
 * </ul>
 */
public class Speed extends Check {

    /**
     * Absolute per-tick spike ceiling - above this counts as a spike and the
     * offending move is cancelled when flagged.
     */
    private static final double PER_TICK_SANITY = 0.5;

    private final SustainedAverageTracker sustainedAverageTracker = new SustainedAverageTracker();
    private final MomentumTracker momentumTracker = new MomentumTracker();

    public Speed(ViolationManager violationManager) {
        super("Speed", "Movement", violationManager);
    }

    @Override
    public void onMove(PlayerMoveEvent event, PlayerData data) {
        Player player = event.getPlayer();
        UUID id = player.getUniqueId();

        // Flight, a vehicle, gliding, swimming or a teleport grace window all
        // legitimately produce horizontal speeds above any walking cap.
        if (player.getAllowFlight()
                || player.isInsideVehicle()
                || player.isGliding()
                || player.isSwimming()
                || data.isTeleportExempt()) {
            // Only momentum state is reset here. The sustained-average history is kept, unlike on
            // exemption below.
            momentumTracker.reset(id);
            return;
        }

        if (ExemptionManager.getInstance().isExemptAny(id)) {
            sustainedAverageTracker.removeHistory(id);
            momentumTracker.reset(id);
            return;
        }

        Location from = event.getFrom();
        Location to = event.getTo();
        if (to == null) return;

        double dx = to.getX() - from.getX();
        double dz = to.getZ() - from.getZ();
        // Horizontal distance only. For example, dx=0.3 and dz=0.4 give 0.5, which is not a spike
        // because the test is strictly greater.
        double dist = Math.sqrt(dx * dx + dz * dz);

        boolean spikeViolation  = dist > PER_TICK_SANITY;
        // Both trackers are updated every tick even when a spike is already detected, so their
        // state stays continuous.
        boolean momentumViolation = momentumTracker.check(player, id, from, to, dist);
        SustainedAverageTracker.Result sr = sustainedAverageTracker.recordAndEvaluate(player, id, dist);
        boolean sustainedViolation = sr.violation();
        debugLog(player, String.format("dist=%.3f spike=%s avg=%.3f expectedMax=%.3f "
                        + "sustained=%s airborne=%s ice=%s",
                dist, spikeViolation, sr.avg(), sr.expectedMax(), sustainedViolation,
                sr.airborneNow(), sr.onIce()));

        if (spikeViolation || sustainedViolation || momentumViolation) {
            vlTracker.addViolation(id);
            if (momentumViolation) {
                // A momentum violation adds two violations instead of one, so it reaches the
                // threshold in half the ticks.
                vlTracker.addViolation(id);
            }
            if (vlTracker.checkAndReset(id, getThreshold())) {
                // When several patterns hit on the same tick, the message reports spike first,
                // then momentum, then sustained.
                flag(player, spikeViolation
                        ? String.format("spike dist=%.3f", dist)
                        : momentumViolation
                                ? String.format("momentum dist=%.3f "
                                        + "(vượt vật lý vanilla: vận tốc ngang bị ghi đè)", dist)
                                : String.format("sustained avg=%.3f expectedMax=%.3f", sr.avg(), sr.expectedMax()));
                // Only cancel an actual spike move itself - a sustained or
                // momentum detection does not roll the move back.
                if (spikeViolation) {
                    // Rolls back only when the threshold is crossed on this tick. Spike ticks
                    // below the threshold are allowed.
                    event.setTo(from);
                }
            }
        } else {
            // Decay happens only on ticks with none of the three patterns.
            vlTracker.decay(id, getBuffer());
        }
    }

    @Override
    public void clearData(UUID playerId) {
        super.clearData(playerId);
        sustainedAverageTracker.remove(playerId);
        momentumTracker.remove(playerId);
    }

}
