package org.braretec.goatanticheat.check.world.autofish;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-player caught->recast interval tracking for the cast-timing check.
 */
public final class RecastIntervalTracker {

    /** Rolling interval stats for a player. */
    public record Evaluation(boolean evaluated, double mean, double cov, int size) {}

    private static final Evaluation NOT_EVALUATED = new Evaluation(false, 0.0, 0.0, 0);

    private final Map<UUID, Deque<Long>> recastIntervals = new ConcurrentHashMap<>();
    private final Map<UUID, Long> lastCaughtMs = new ConcurrentHashMap<>();

    public void markCaught(UUID id, long now) {
        lastCaughtMs.put(id, now);
    }

    /** One-shot remove-caught — null if none recorded. */
    public Long consumeCaught(UUID id) {
        // Removal on read means one catch yields at most one interval.
        return lastCaughtMs.remove(id);
    }

    /**
     * Record a caught->recast interval if within {@code [minMs, maxMs]} (clearing
     * on an out-of-range interval), and compute mean + CoV once {@code minSamples}
     * have accrued.
     */
    public Evaluation recordInterval(UUID id, long interval, long minMs, long maxMs,
                                      int minSamples, int capSize) {
        Deque<Long> iv = recastIntervals.computeIfAbsent(id, k -> new ArrayDeque<>());
        // Both bounds are inclusive. An out-of-range interval is not stored and wipes the run, so
        // the stats only cover consecutive in-range recasts.
        if (interval < minMs || interval > maxMs) {
            iv.clear();
            return NOT_EVALUATED;
        }
        // Size never exceeds capSize, so a minSamples above capSize never evaluates.
        if (iv.size() >= capSize) iv.pollFirst();
        iv.addLast(interval);
        if (iv.size() >= minSamples) {
            double m = 0;
            for (long v : iv) m += v;
            m /= iv.size();
            double variance = 0;
            for (long v : iv) variance += (v - m) * (v - m);
            variance /= iv.size();
            // This is population CoV. For example, intervals of 400, 400 and 400 give mean 400 and
            // CoV 0.
            double c = m > 0 ? (Math.sqrt(variance) / m) : 1.0;
            return new Evaluation(true, m, c, iv.size());
        }
        return NOT_EVALUATED;
    }

    /** Wipe the rolling intervals. */
    public void clear(UUID id) {
        // Only the intervals are wiped. A pending caught timestamp survives.
        Deque<Long> iv = recastIntervals.get(id);
        if (iv != null) iv.clear();
    }

    public void removeAll(UUID id) {
        recastIntervals.remove(id);
        lastCaughtMs.remove(id);
    }
}
