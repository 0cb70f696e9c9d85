package org.braretec.goatanticheat.check.world.autotool;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Variance analyzer for the switch-to-mine gap.
 *
 * <p>Tracks the rolling mean and coefficient of variation (CoV) of
 * each player's gaps.
 */
public final class SwitchToMineGapAnalyzer {

    public record Evaluation(boolean evaluated, double mean, double coefficientOfVariation) {}

    private static final Evaluation NOT_EVALUATED = new Evaluation(false, 0.0, 0.0);

    private final Map<UUID, Deque<Long>> gapHistory = new ConcurrentHashMap<>();

    /**
     * Record a gap and compute mean + CoV if enough samples have accrued.
     *
     * @return {@link Evaluation#evaluated} false if fewer than {@code minSamples}
     *         have accrued yet.
     */
    public Evaluation recordGap(UUID id, long gap, int windowSize, int minSamples) {
        // The capacity argument is only an initial size. Eviction below keeps the window bounded.
        Deque<Long> history = gapHistory.computeIfAbsent(id, k -> new ArrayDeque<>(windowSize));
        if (history.size() >= windowSize) history.pollFirst();
        history.addLast(gap);
        // Samples are stored even when not evaluated.
        if (history.size() < minSamples) return NOT_EVALUATED;

        double mean = 0;
        for (long g : history) mean += g;
        mean /= history.size();
        double variance = 0;
        for (long g : history) variance += (g - mean) * (g - mean);
        // This is population variance. For example, gaps 50 and 150 give mean 100, standard
        // deviation 50 and CoV 0.5, while equal gaps give CoV 0.
        variance /= history.size();
        // A non-positive mean yields CoV 1.0 and avoids division by zero.
        double cov = mean > 0 ? Math.sqrt(variance) / mean : 1.0;
        return new Evaluation(true, mean, cov);
    }

    public void remove(UUID id) {
        gapHistory.remove(id);
    }
}
