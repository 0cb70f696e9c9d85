/*
 * Keeps the last eight suspicious or clean outcomes per player and reports the suspicious count
 * and share. ensureBucket only creates the empty window; record creates it too when needed.
 */
package org.braretec.goatanticheat.check.combat.fastattack;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class DamageRatioTracker {

    private static final int WINDOW_SIZE = 8;

    private final Map<UUID, Deque<Boolean>> recentResults = new ConcurrentHashMap<>();

    public void ensureBucket(UUID id) {
        recentResults.computeIfAbsent(id, k -> new ArrayDeque<>(WINDOW_SIZE));
    }

    public record Result(long suspiciousCount, int sampleSize, double ratio) {}

    public Result record(UUID id, boolean suspicious) {
        Deque<Boolean> results = recentResults.computeIfAbsent(id, k -> new ArrayDeque<>(WINDOW_SIZE));
        // Dropping the oldest entry once full keeps the window at eight or fewer; for example, 3
        // suspicious out of 8 gives a ratio of 0.375.
        if (results.size() >= WINDOW_SIZE) results.pollFirst();
        results.addLast(suspicious);
        long suspiciousCount = results.stream().filter(Boolean::booleanValue).count();
        int sampleSize = results.size();
        double ratio = sampleSize == 0 ? 0.0 : (double) suspiciousCount / sampleSize;
        return new Result(suspiciousCount, sampleSize, ratio);
    }

    public void clear(UUID id) {
        recentResults.remove(id);
    }
}
