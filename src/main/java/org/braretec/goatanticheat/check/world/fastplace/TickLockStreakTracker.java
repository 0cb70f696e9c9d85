/*
 * Keeps a sliding run of recent placement times and a hit counter per player: advance fills the
 * run, currentMean reads the average spacing of a full run (it expects advance to have stored
 * one), and recordMeanResult counts in-band means, firing at the threshold.
 */
package org.braretec.goatanticheat.check.world.fastplace;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class TickLockStreakTracker {
    public record HitResult(boolean fired, int hits) {}

    private final Map<UUID, Deque<Long>> placeTimes = new ConcurrentHashMap<>();
    private final Map<UUID, Integer> streakHits = new ConcurrentHashMap<>();

    public boolean advance(UUID id, long now, long maxGapMs, int streakSamples) {
        Deque<Long> times = placeTimes.computeIfAbsent(id, k -> new ArrayDeque<>(streakSamples + 1));
        Long prev = times.peekLast();
        // A gap over maxGapMs breaks the run, so it restarts from this placement.
        if (prev != null && (now - prev) > maxGapMs) times.clear();
        times.addLast(now);
        while (times.size() > streakSamples) times.pollFirst();
        return times.size() >= streakSamples;
    }

    public double currentMean(UUID id, int streakSamples) {
        Deque<Long> times = placeTimes.get(id);
        long first = times.peekFirst();
        long last = times.peekLast();
        // Spacing is averaged over streakSamples minus one gaps; e.g. five times spanning 200 ms
        // give 50 ms.
        return (double)(last - first) / (streakSamples - 1);
    }

    public HitResult recordMeanResult(UUID id, boolean withinBand, int fireThreshold) {
        if (!withinBand) {
            int hits = streakHits.getOrDefault(id, 0);
            // An out-of-band mean lowers the counter by one rather than resetting it, and reports
            // zero hits.
            if (hits > 0) streakHits.put(id, hits - 1);
            return new HitResult(false, 0);
        }
        int hits = streakHits.merge(id, 1, Integer::sum);
        if (hits >= fireThreshold) {
            streakHits.put(id, 0);
            Deque<Long> times = placeTimes.get(id);
            if (times != null) times.clear();
            return new HitResult(true, hits);
        }
        return new HitResult(false, hits);
    }

    public void removeAll(UUID id) {
        placeTimes.remove(id);
        streakHits.remove(id);
    }
}
