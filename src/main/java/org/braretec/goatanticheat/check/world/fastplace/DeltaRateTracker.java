/*
 * Tracks each player's last placement time and keeps a bounded queue of the most recent intervals,
 * reporting what fraction fall under a floor once enough are stored.
 */
package org.braretec.goatanticheat.check.world.fastplace;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class DeltaRateTracker {
    public record Evaluation(boolean evaluated, long delta, long belowFloor, int size, double ratio) {}
    private static final Evaluation NOT_ENOUGH = new Evaluation(false, 0L, 0L, 0, 0D);

    private final Map<UUID, Long> lastPlace = new ConcurrentHashMap<>();
    private final Map<UUID, Deque<Long>> recentDeltas = new ConcurrentHashMap<>();

    /**
     * Records one placement and evaluates the rate of
     * sub-threshold intervals over the trailing window.
     */
    public Evaluation recordAndEvaluate(UUID id, long now, int windowSize, int minSamples, double sanityFloor) {
        long last = lastPlace.getOrDefault(id, 0L);
        lastPlace.put(id, now);
        // The first placement only seeds the timestamp; a stored 0 is treated as no prior
        // placement.
        if (last == 0L) return NOT_ENOUGH;
        long delta = now - last;
        Deque<Long> dq = recentDeltas.computeIfAbsent(id, k -> new ArrayDeque<>(windowSize));
        // Dropping the oldest before adding keeps at most windowSize intervals.
        if (dq.size() >= windowSize) dq.pollFirst();
        dq.addLast(delta);
        if (dq.size() < minSamples) return NOT_ENOUGH;
        // Only intervals strictly below the floor count; e.g. intervals 40, 60 and 100 with floor
        // 50 give 1 of 3, ratio about 0.33.
        long belowFloor = dq.stream().filter(recent -> recent < sanityFloor).count();
        double ratio = (double) belowFloor / dq.size();
        return new Evaluation(true, delta, belowFloor, dq.size(), ratio);
    }

    public void removeAll(UUID id) {
        lastPlace.remove(id);
        recentDeltas.remove(id);
    }
}
