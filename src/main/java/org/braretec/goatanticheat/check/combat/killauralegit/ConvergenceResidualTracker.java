package org.braretec.goatanticheat.check.combat.killauralegit;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-player sliding window of residual values, kept separate from {@link RotationHistoryTracker}
 * so its capacity is independent of the rotation history's.
 */
public final class ConvergenceResidualTracker {

    private final Map<UUID, Deque<Double>> convResiduals = new ConcurrentHashMap<>();

    /** Adds {@code residual} to the window (dropping the oldest entry first if already at {@code
     *  maxSize}) and returns the updated deque for the caller to analyze. */
    public Deque<Double> record(UUID id, double residual, int initialCapacityHint, int maxSize) {
        // The returned deque is the stored instance, so it changes on the next record.
        Deque<Double> q = convResiduals.computeIfAbsent(id, k -> new ArrayDeque<>(initialCapacityHint));
        // With maxSize zero or less the window still holds exactly one entry, because the poll on
        // an empty deque is a no-op.
        if (q.size() >= maxSize) q.pollFirst();
        q.addLast(residual);
        return q;
    }

    public void clear(UUID id) {
        convResiduals.remove(id);
    }
}
