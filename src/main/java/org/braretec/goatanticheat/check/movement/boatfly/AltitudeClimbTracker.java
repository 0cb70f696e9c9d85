package org.braretec.goatanticheat.check.movement.boatfly;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Rolling Y history for the sustained-climb metric. Keeps the last
 * WINDOW_SIZE samples per player and exposes net gain + monotonic-climb
 * flags once at least MIN_SAMPLES are held.
 */
public final class AltitudeClimbTracker {
    public static final int WINDOW_SIZE = 12;
    public static final int MIN_SAMPLES = 8;

    /** per-player altitude history for the sustained-climb metric. */
    private final Map<UUID, Deque<Double>> altitudeHistory = new ConcurrentHashMap<>();

    /** Snapshot of the sustained-climb metric for this sample. */
    public record Sample(int size, double netGain, boolean monotonicClimb) {}

    /**
     * Append the current Y and return the net gain across the window plus
     * a monotonic-climb flag. {@link Sample#monotonicClimb} is true only
     * when every consecutive pair is within 0.05 of non-decreasing.
     */
    public Sample record(UUID id, double y) {
        Deque<Double> history = altitudeHistory.computeIfAbsent(id, k -> new ArrayDeque<>(WINDOW_SIZE));
        // The oldest sample is evicted before adding, so at most 12 are held.
        if (history.size() >= WINDOW_SIZE) history.pollFirst();
        history.addLast(y);
        // Below 8 samples, netGain is 0 and monotonicClimb false regardless of movement.
        if (history.size() < MIN_SAMPLES) return new Sample(history.size(), 0.0, false);

        // Only the last minus the first sample, so dips in between do not reduce the gain.
        double netGain = history.peekLast() - history.peekFirst();

        // Monotonic unless some sample drops more than 0.05 below the one before it.
        boolean monotonicClimb = true;
        Double[] samples = history.toArray(new Double[0]);
        for (int i = 1; i < samples.length; i++) {
            // Example: 70.00 then 69.96 stays monotonic, while 69.94 falls below 69.95 and breaks
            // it.
            if (samples[i] < samples[i - 1] - 0.05) {
                monotonicClimb = false;
                break;
            }
        }
        return new Sample(history.size(), netGain, monotonicClimb);
    }

    /** Drop per-player state. */
    public void remove(UUID id) {
        altitudeHistory.remove(id);
    }
}
