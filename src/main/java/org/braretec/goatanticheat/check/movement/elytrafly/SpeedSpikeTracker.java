/*
 * Keeps, per player, the last location and a rolling window of up to 12 horizontal step lengths,
 * and flags a move whose step is far larger than the mean of the earlier steps in the window. Call
 * recordAndEvaluate once per move; remove clears both maps together.
 */
package org.braretec.goatanticheat.check.movement.elytrafly;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;

/**
 * Per-player horizontal speed history that flags a sudden spike of the
 * latest step against the average of the earlier steps.
 */
public final class SpeedSpikeTracker {

    private static final int WINDOW_SIZE = 12;
    private static final int MIN_SAMPLES = 8;

    private final Map<UUID, Deque<Double>> speedHistory = new ConcurrentHashMap<>();
    private final Map<UUID, Location> lastLocation = new ConcurrentHashMap<>();

    public record Evaluation(boolean spike, double recent, double earlierAvg) {
    }

    private static final Evaluation NO_SPIKE = new Evaluation(false, 0.0, 0.0);

    public Evaluation recordAndEvaluate(UUID id, Location loc) {
        Deque<Double> speeds = speedHistory.computeIfAbsent(id, k -> new ArrayDeque<>(WINDOW_SIZE));

        // The clone keeps the stored position fixed even if the caller later mutates its Location;
        // put returns the position from the previous call.
        Location previous = lastLocation.put(id, loc.clone());
        // The first move, or a move into another world, adds no step, but the stored location is
        // still replaced.
        if (previous != null && previous.getWorld() == loc.getWorld()) {
            double step = Math.hypot(loc.getX() - previous.getX(), loc.getZ() - previous.getZ());
            if (speeds.size() >= WINDOW_SIZE) speeds.pollFirst();
            speeds.addLast(step);
        }

        if (speeds.size() >= MIN_SAMPLES) {
            Double[] arr = speeds.toArray(new Double[0]);
            double recent = arr[arr.length - 1];
            double earlierSum = 0.0;
            for (int i = 0; i < arr.length - 1; i++) earlierSum += arr[i];
            double earlierAvg = earlierSum / (arr.length - 1);

            // All three bounds must hold. For example, an earlier mean of 0.6 and a latest step of
            // 1.5 is a spike, since 1.5 > 1.32 and 1.5 > 1.2. A latest step of 1.3 at the same
            // mean is not a spike.
            if (earlierAvg > 0.05 && recent > earlierAvg * 2.2 && recent > 1.2) {
                return new Evaluation(true, recent, earlierAvg);
            }
        }

        return NO_SPIKE;
    }

    public void remove(UUID id) {
        speedHistory.remove(id);
        lastLocation.remove(id);
    }
}
