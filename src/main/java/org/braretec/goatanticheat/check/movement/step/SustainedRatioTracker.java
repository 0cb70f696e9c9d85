package org.braretec.goatanticheat.check.movement.step;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Sustained-ratio tracker: per-player bounded window of recent
 * suspicious/legitimate booleans.
 *
 * <p>Each call records one boolean; once the window holds at least
 * {@link #MIN_SAMPLES} entries, the ratio of suspicious samples is
 * returned so the caller can compare it against its threshold. The
 * oldest sample is dropped once {@link #WINDOW_SIZE} is reached.
 */
public final class SustainedRatioTracker {
    private static final int WINDOW_SIZE = 8;
    private static final int MIN_SAMPLES = 4;

    private final Map<UUID, Deque<Boolean>> recentResults = new ConcurrentHashMap<>();

    /** Outcome of one record-and-evaluate call. */
    public record Result(boolean evaluated, long suspiciousCount, int size, double ratio) {
    }

    /**
     * One shared instance is returned for every player. Its size is 0 even when 1 to 3 samples are
     * actually held.
     */
    private static final Result NOT_ENOUGH = new Result(false, 0L, 0, 0.0D);

    /**
     * Records one boolean and evaluates the suspicious ratio.
     * The {@code evaluated} flag in the {@link Result} indicates whether the
     * window was full enough to compute a meaningful ratio. Caller still
     * needs to check the threshold itself.
     */
    public Result recordAndEvaluate(UUID id, boolean suspicious) {
        Deque<Boolean> results = recentResults.computeIfAbsent(id, k -> new ArrayDeque<>(WINDOW_SIZE));
        if (results.size() >= WINDOW_SIZE) results.pollFirst();
        results.addLast(suspicious);
        // Evaluation starts at the 4th sample. For example, 3 suspicious out of 4 gives 0.75. Once
        // 8 are held, each call evicts the oldest, so the ratio covers only the last 8 calls.
        if (results.size() < MIN_SAMPLES) return NOT_ENOUGH;
        long suspiciousCount = results.stream().filter(Boolean::booleanValue).count();
        double ratio = (double) suspiciousCount / results.size();
        return new Result(true, suspiciousCount, results.size(), ratio);
    }

    /**
     * Without this call, the player's window stays in the map and keeps its old samples for the
     * next session under the same UUID.
     */
    public void remove(UUID id) {
        recentResults.remove(id);
    }
}
