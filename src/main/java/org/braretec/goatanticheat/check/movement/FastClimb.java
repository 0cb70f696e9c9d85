/*
 * Flags players who gain height faster than expected while on a climbable block. Exemptions,
 * allowed flight, gliding, swimming, vehicles and leaving the climbable all discard the ascent
 * history; server lag only skips the move. Each remaining move's vertical delta goes into
 * AscentRateTracker, whose sample gives the average ascent and the count of fast steps. Suspicious
 * samples add violations to vlTracker until its threshold flags, and clean samples decay it.
 */
package org.braretec.goatanticheat.check.movement;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerMoveEvent;
import org.braretec.goatanticheat.check.Check;
import org.braretec.goatanticheat.check.movement.fastclimb.AscentRateTracker;
import org.braretec.goatanticheat.check.movement.fastclimb.ClimbableDetector;
import org.braretec.goatanticheat.data.PlayerData;
import org.braretec.goatanticheat.detection.ExemptionManager;
import org.braretec.goatanticheat.violation.ViolationManager;

public class FastClimb extends Check {

    /**
     * Blocks of height per move; an average above this is suspicious.
     */
    private static final double GENEROUS_CLIMB_CEILING_PER_TICK = 0.22;
    private static final int FAST_STEPS_NEEDED = 6;

    private final AscentRateTracker ascentRateTracker = new AscentRateTracker();

    public FastClimb(ViolationManager violationManager) {
        super("FastClimb", "Movement", violationManager);
    }

    @Override
    public void onMove(PlayerMoveEvent event, PlayerData data) {
        Player player = event.getPlayer();
        UUID id = player.getUniqueId();

        if (ExemptionManager.getInstance().isExemptAny(id)) {
            ascentRateTracker.remove(id);
            return;
        }

        if (player.getAllowFlight() || player.isGliding() || player.isSwimming() || player.isInsideVehicle()) {
            ascentRateTracker.remove(id);
            return;
        }

        // Unlike the exemptions above, lag keeps the collected samples so climbing can resume
        // being measured afterwards.
        if (isServerLagging(player)) return;

        if (!ClimbableDetector.isOnClimbable(player)) {
            ascentRateTracker.remove(id);
            return;
        }

        if (event.getTo() == null) return;

        double deltaY = event.getTo().getY() - event.getFrom().getY();
        AscentRateTracker.Sample s = ascentRateTracker.record(id, deltaY);
        // No verdict until the tracker marks the sample as evaluated.
        if (!s.evaluated()) return;

        boolean suspicious = s.avg() > GENEROUS_CLIMB_CEILING_PER_TICK
                || s.fast() >= FAST_STEPS_NEEDED;
        debugLog(player, String.format("avgAscentPerTick=%.3f ceiling=%.3f samples=%d",
                s.avg(), GENEROUS_CLIMB_CEILING_PER_TICK, s.size()));

        if (suspicious) {
            vlTracker.addViolation(id);
            // The fast-step case counts twice: average 0.25 with 6 fast steps adds 2 violations,
            // average 0.25 with 2 fast steps adds 1.
            if (s.fast() >= FAST_STEPS_NEEDED) vlTracker.addViolation(id);
            if (vlTracker.checkAndReset(id, getThreshold())) {
                flag(player, String.format("avgAscentPerTick=%.3f while on climbable (ceiling=%.3f)",
                        s.avg(), GENEROUS_CLIMB_CEILING_PER_TICK));
            }
        } else {
            // Clean samples decay the violation level by the configured buffer.
            vlTracker.decay(id, getBuffer());
        }
    }

    @Override
    public void clearData(UUID playerId) {
        super.clearData(playerId);
        ascentRateTracker.remove(playerId);
    }
}
