package org.braretec.goatanticheat.check.movement;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerMoveEvent;
import org.braretec.goatanticheat.check.Check;
import org.braretec.goatanticheat.check.movement.packettimer.IntervalTracker;
import org.braretec.goatanticheat.data.PlayerData;
import org.braretec.goatanticheat.violation.ViolationManager;

/**
 * Timer-type check based on the intervals between consecutive move events.
 *
 * The average interval is compared to the expected tick interval at the
 * current TPS; a Timer client that speeds up its movement produces a
 * systematically shorter average interval.
 */
public class PacketTimer extends Check {

    /**
     * Avg interval / expected interval must be BELOW this ratio to
     * even count as a suspicious sample - then the configured
     * buffer+threshold machinery decides when to flag.
     */
    private static final double SUSPICIOUS_RATIO = 0.65;

    private final IntervalTracker intervalTracker = new IntervalTracker();

    public PacketTimer(ViolationManager violationManager) {
        super("PacketTimer", "Movement", violationManager);
    }

    @Override
    public void onMove(PlayerMoveEvent event, PlayerData data) {
        Player player = event.getPlayer();
        UUID id = player.getUniqueId();
        // nanoTime is monotonic, so wall-clock adjustments can't distort the intervals.
        long now = System.nanoTime();

        IntervalTracker.Sample sample = intervalTracker.recordInterval(id, now);
        // No ratio is computed until the tracker reports a sample ready for evaluation.
        if (!sample.evaluated()) {
            return;
        }

        if (isServerLagging(player)) {
            return;
        }

        double tps = data.getCurrentTps();
        if (tps < 19.5) {
            // The interval denominator is only sound at ~20 tickrate.
            return;
        }

        // At 20 TPS the expected interval is 50 ms; at 19.5 TPS it is about 51.3 ms.
        double expectedIntervalMs = 1000.0 / tps;
        double avgIntervalMs = intervalTracker.averageIntervalMs(id, expectedIntervalMs);
        double ratio = avgIntervalMs / expectedIntervalMs;

        // At 20 TPS this means an average below 32.5 ms, i.e. moves arriving more than about 1.5x
        // too fast.
        if (ratio < SUSPICIOUS_RATIO) {
            vlTracker.addViolation(id);
            if (vlTracker.checkAndReset(id, getThreshold())) {
                flag(player,
                        String.format("avgInterval=%.1fms expected=%.1fms ratio=%.2f",
                                avgIntervalMs, expectedIntervalMs, ratio));
            }
        } else {
            // Normal samples decay the violation level, so isolated fast samples don't add up to a
            // flag.
            vlTracker.decay(id, getBuffer());
        }
    }

    @Override
    public void clearData(UUID playerId) {
        super.clearData(playerId);
        intervalTracker.remove(playerId);
    }
}
