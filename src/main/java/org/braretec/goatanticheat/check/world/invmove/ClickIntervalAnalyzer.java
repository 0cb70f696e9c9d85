/*
 * Turns each player's click timestamps into intervals, keeps the most recent in a bounded queue,
 * and reports their population coefficient of variation once enough are stored, where lower values
 * mean steadier timing.
 */
package org.braretec.goatanticheat.check.world.invmove;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class ClickIntervalAnalyzer {
    public record Evaluation(boolean evaluated, long interval, double coefficientOfVariation) {}
    private static final Evaluation NOT_EVALUATED = new Evaluation(false, 0L, 0D);

    private final Map<UUID, Long> lastClick = new ConcurrentHashMap<>();
    private final Map<UUID, Deque<Long>> intervalHistory = new ConcurrentHashMap<>();

    /**
     * Records one click and evaluates timing regularity over the trailing
     * history window.
     */
    public Evaluation recordClick(UUID id, long now, int windowSize, int minSamples) {
        Long last = lastClick.put(id, now);
        if (last == null) return NOT_EVALUATED;
        long interval = now - last;
        // Zero or negative intervals are dropped, so the history holds only positive values and
        // the mean used as divisor below stays above zero.
        if (interval < 1L) return NOT_EVALUATED;
        Deque<Long> hist = intervalHistory.computeIfAbsent(id, k -> new ArrayDeque<>(windowSize));
        if (hist.size() >= windowSize) hist.pollFirst();
        hist.addLast(interval);
        if (hist.size() < minSamples) return NOT_EVALUATED;
        double mean = 0D;
        for (long sample : hist) mean += sample;
        mean /= hist.size();
        double variance = 0D;
        for (long sample : hist) variance += (sample - mean) * (sample - mean);
        variance /= hist.size();
        // Standard deviation over mean, dividing by count rather than count minus one; e.g.
        // intervals 100, 100 and 130 give mean 110, cov about 0.129.
        double coefficientOfVariation = Math.sqrt(variance) / mean;
        return new Evaluation(true, interval, coefficientOfVariation);
    }

    public void remove(UUID id) {
        lastClick.remove(id);
        intervalHistory.remove(id);
    }
}
