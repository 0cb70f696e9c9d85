/*
 * Keeps, per player UUID, a sliding window of the last ten suspicious/legitimate booleans and
 * reports the suspicious share once six are held; remove drops a player's window.
 */
package org.braretec.goatanticheat.check.movement.spider;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class SustainedRatioTracker {
    private static final int WINDOW_SIZE = 10;
    private static final int MIN_SAMPLES = 6;

    private final Map<UUID, Deque<Boolean>> recentResults = new ConcurrentHashMap<>();

    public record Result(boolean evaluated, long suspiciousCount, int size, double ratio) {
    }

    private static final Result NOT_ENOUGH = new Result(false, 0L, 0, 0.0D);

    public Result recordAndEvaluate(UUID id, boolean suspicious) {
        Deque<Boolean> results = recentResults.computeIfAbsent(id, k -> new ArrayDeque<>(WINDOW_SIZE));
        // Evicting before adding caps the window at ten; e.g. seven true out of ten gives ratio
        // 0.7.
        if (results.size() >= WINDOW_SIZE) results.pollFirst();
        results.addLast(suspicious);
        // Below six samples the shared NOT_ENOUGH result comes back with evaluated false.
        if (results.size() < MIN_SAMPLES) return NOT_ENOUGH;
        long suspiciousCount = results.stream().filter(Boolean::booleanValue).count();
        double ratio = (double) suspiciousCount / results.size();
        return new Result(true, suspiciousCount, results.size(), ratio);
    }

    public void remove(UUID id) {
        recentResults.remove(id);
    }
}
