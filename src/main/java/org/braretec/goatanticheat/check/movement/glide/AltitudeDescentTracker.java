package org.braretec.goatanticheat.check.movement.glide;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tracks the player's altitude (Y) over a rolling window of samples, then
 * computes the net altitude change and the number of distinct drops (steps
 * of more than 0.15 below the previous sample).
 */
public final class AltitudeDescentTracker {
    public static final int WINDOW_SIZE = 60;
    public static final int MIN_SAMPLES = 40;

    private final Map<UUID, Deque<Double>> altitudeHistory = new ConcurrentHashMap<>();

    /**
     * Summary over the current window. {@code size} is {@code history.size()};
     * the other fields are only filled once at least {@link #MIN_SAMPLES}
     * samples are present.
     */
    public record Sample(int size, double netChange, int drops) {}

    public Sample record(UUID id, double y) {
        Deque<Double> history = altitudeHistory.computeIfAbsent(id, k -> new ArrayDeque<>(WINDOW_SIZE));
        // Evicting before adding keeps the window at WINDOW_SIZE at most. The 61st call drops the
        // oldest sample, so netChange always spans at most the last 60 samples.
        if (history.size() >= WINDOW_SIZE) {
            history.pollFirst();
        }
        history.addLast(y);
        // Below MIN_SAMPLES, netChange and drops are reported as zero. Callers must check size
        // before reading them as "no descent".
        if (history.size() < MIN_SAMPLES) {
            return new Sample(history.size(), 0.0, 0);
        }
        // This is negative when descending. For example, a first sample of 100.0 and a last of
        // 94.0 give -6.0.
        double netChange = history.peekLast() - history.peekFirst();
        int drops = countDrops(history);
        return new Sample(history.size(), netChange, drops);
    }

    /** Soft reset: drop history but keep the deque. */
    public void clear(UUID id) {
        Deque<Double> history = altitudeHistory.get(id);
        if (history != null) {
            history.clear();
        }
    }

    public void remove(UUID id) {
        altitudeHistory.remove(id);
    }

    /**
     * A drop is a strict fall of more than 0.15 from the previous sample. 10.0 to 9.7 counts; 10.0
     * to 9.9 does not.
     */
    private static int countDrops(Deque<Double> history) {
        Double[] samples = history.toArray(new Double[0]);
        int drops = 0;
        for (int i = 1; i < samples.length; i++) {
            if (samples[i] < samples[i - 1] - 0.15) {
                drops++;
            }
        }
        return drops;
    }
}
