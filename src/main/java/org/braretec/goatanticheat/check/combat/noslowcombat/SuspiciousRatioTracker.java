package org.braretec.goatanticheat.check.combat.noslowcombat;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Rolling window of the last {@link #WINDOW_SIZE} evaluations, used by the ratio backstop. */
public final class SuspiciousRatioTracker {
    private static final int WINDOW_SIZE = 10;

    private final Map<UUID, Deque<Boolean>> recentResults = new ConcurrentHashMap<>();

    /** Summary emitted by {@link #record} - suspicious count, sample size, current ratio. */
    public record Result(long suspiciousCount, int sampleSize, double ratio) {}

    /** Pushes one pass/suspicious result into the player's window and returns the current summary. */
    public Result record(UUID id, boolean suspicious) {
        Deque<Boolean> results = recentResults.computeIfAbsent(id, k -> new ArrayDeque<>(WINDOW_SIZE));
        // Evicts the oldest result so the window holds at most 10. For example, 3 suspicious out
        // of 10 gives a ratio of 0.3.
        if (results.size() >= WINDOW_SIZE) results.pollFirst();
        results.addLast(suspicious);
        long suspiciousCount = results.stream().filter(Boolean::booleanValue).count();
        int sampleSize = results.size();
        double ratio = sampleSize == 0 ? 0.0 : (double) suspiciousCount / sampleSize;
        // Until 10 results arrive, the ratio uses the smaller sample, so a single suspicious first
        // result gives 1.0.
        return new Result(suspiciousCount, sampleSize, ratio);
    }

    public void clear(UUID id) { recentResults.remove(id); }
}
