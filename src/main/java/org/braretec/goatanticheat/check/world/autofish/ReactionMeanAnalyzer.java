package org.braretec.goatanticheat.check.world.autofish;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Rolling mean and CoV analysis of a player's bite->catch reaction times.
 */
public final class ReactionMeanAnalyzer {

    /** Result of a rolling reaction evaluation. */
    public record Evaluation(boolean evaluated, double mean, double cov, int size) {}

    private static final Evaluation NOT_EVALUATED = new Evaluation(false, 0.0, 0.0, 0);

    private final Map<UUID, Deque<Long>> reactionHistory = new ConcurrentHashMap<>();

    /**
     * Record a reaction (bite to catch), bounded to the last {@code windowSize},
     * and compute mean + CoV once {@code minSamples} have accrued.
     */
    public Evaluation recordReaction(UUID id, long reactionMs, int windowSize, int minSamples) {
        // The capacity argument only sizes the first allocation. The window bound comes from the
        // eviction below.
        Deque<Long> history = reactionHistory.computeIfAbsent(id, k -> new ArrayDeque<>(windowSize));
        if (history.size() >= windowSize) history.pollFirst();
        history.addLast(reactionMs);
        // A sample below minSamples is still stored, so the window fills across calls.
        if (history.size() < minSamples) return NOT_EVALUATED;

        double mean = 0;
        for (long r : history) mean += r;
        mean /= history.size();
        double variance = 0;
        for (long r : history) variance += (r - mean) * (r - mean);
        // This is population variance, dividing by n. For example, 100, 200 and 300 ms give mean
        // 200, variance 6666.7 and CoV about 0.41.
        variance /= history.size();
        // A zero or negative mean reports CoV 1.0 instead of dividing by it.
        double cov = mean > 0 ? (Math.sqrt(variance) / mean) : 1.0;
        return new Evaluation(true, mean, cov, history.size());
    }

    public void removeAll(UUID id) {
        reactionHistory.remove(id);
    }
}
