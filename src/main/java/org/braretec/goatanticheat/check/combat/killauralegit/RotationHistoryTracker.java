package org.braretec.goatanticheat.check.combat.killauralegit;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-player rolling history of {@code [yawDelta, pitchDelta, residual]} samples. The window size is
 * passed in by the caller rather than fixed here.
 */
public final class RotationHistoryTracker {

    private final Map<UUID, Deque<double[]>> rotationHistory = new ConcurrentHashMap<>();

    /** Appends {@code [yawDelta, pitchDelta, residual]} to the history (dropping the oldest entry
     *  first if already at {@code windowSize}) and returns the updated deque. */
    public Deque<double[]> record(UUID id, double yawDelta, double pitchDelta, double residual,
                                   int windowSize) {
        // The capacity hint comes from the first call's windowSize, and later calls may pass a
        // different size.
        Deque<double[]> history = rotationHistory.computeIfAbsent(id, k -> new ArrayDeque<>(windowSize));
        // A single poll only trims one entry, so shrinking windowSize between calls leaves the
        // deque above the new size.
        if (history.size() >= windowSize) history.pollFirst();
        history.addLast(new double[]{yawDelta, pitchDelta, residual});
        return history;
    }

    public void clear(UUID id) {
        rotationHistory.remove(id);
    }
}
