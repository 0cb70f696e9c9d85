package org.braretec.goatanticheat.check.movement.elytrafly;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-player altitude history used by the elytra fly check.
 */
public final class AltitudeHistoryTracker {

    public static final int WINDOW_SIZE = 12;
    public static final int MIN_SAMPLES = 8;

    private final Map<UUID, Deque<Double>> altitudeHistory = new ConcurrentHashMap<>();

    public record Sample(int size, double netGain, int drops) {
    }

    /**
     * Appends the current Y (keeping at most WINDOW_SIZE samples) and reports
     * the net gain and drop count once MIN_SAMPLES samples are present.
     */
    public Sample record(UUID id, double y) {
        Deque<Double> history = altitudeHistory.computeIfAbsent(id, k -> new ArrayDeque<>(WINDOW_SIZE));
        // The oldest sample is dropped before adding, so the deque never holds more than
        // WINDOW_SIZE.
        if (history.size() >= WINDOW_SIZE) {
            history.pollFirst();
        }
        history.addLast(y);

        // Below MIN_SAMPLES, zero gain and zero drops come back; only size tells this apart from
        // flat flight.
        if (history.size() < MIN_SAMPLES) {
            return new Sample(history.size(), 0.0, 0);
        }

        // Only the newest and oldest samples count, e.g. 70.0 to 71.5 gives 1.5 whatever happened
        // in between.
        double netGain = history.peekLast() - history.peekFirst();
        int drops = countDrops(history);
        return new Sample(history.size(), netGain, drops);
    }

    public void remove(UUID id) {
        altitudeHistory.remove(id);
    }

    /**
     * Counts samples that lie more than 0.15 below the sample before them.
     */
    private static int countDrops(Deque<Double> history) {
        Double[] samples = history.toArray(new Double[0]);
        int drops = 0;
        for (int i = 1; i < samples.length; i++) {
            // e.g. 64.0 then 63.8 is a drop (0.2 > 0.15); 64.0 then 63.9 is not.
            if (samples[i] < samples[i - 1] - 0.15) {
                drops++;
            }
        }
        return drops;
    }
}
