package org.braretec.goatanticheat.check.misc.fastchat;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-player rolling chat-interval tracker: keeps a window of intervals
 * between messages and reports their mean and coefficient of variation.
 */
public final class IntervalStatsTracker {

    private final Map<UUID, Long> lastMessage = new ConcurrentHashMap<>();
    private final Map<UUID, Deque<Long>> intervalHistory = new ConcurrentHashMap<>();

    /**
     * Record a message at {@code now} and, if enough samples have been
     * collected, return the (mean, coefficientOfVariation). Returns a
     * not-evaluated result when there are not yet enough samples.
     */
    public Evaluation recordAndEvaluate(UUID id, long now,
                                        int window, int samples) {
        // The first message only sets the baseline, since an interval needs two timestamps.
        Long last = lastMessage.put(id, now);
        if (last == null) {
            return NOT_EVALUATED;
        }
        long interval = now - last;
        Deque<Long> history = intervalHistory.computeIfAbsent(
                id, k -> new ArrayDeque<>(window));
        // The oldest interval is dropped before adding, so the history holds at most window
        // entries.
        if (history.size() >= window) {
            history.pollFirst();
        }
        history.addLast(interval);
        // History never grows past window, so if samples exceeds window this never evaluates.
        if (history.size() < samples) {
            return NOT_EVALUATED;
        }

        double mean = 0;
        for (long i : history) {
            mean += i;
        }
        mean /= history.size();
        double variance = 0;
        for (long i : history) {
            variance += (i - mean) * (i - mean);
        }
        variance /= history.size();
        // This is population standard deviation over the mean. Intervals 100, 200 and 300 give a
        // mean of 200, a deviation of about 81.6 and a cov of about 0.41. A zero mean yields 1.0
        // instead of dividing by zero.
        double cov = mean > 0 ? Math.sqrt(variance) / mean : 1.0;
        return new Evaluation(true, mean, cov, history.size());
    }

    /** Result of a single recordAndEvaluate call. */
    public record Evaluation(boolean evaluated, double mean, double cov, int size) {}

    /** Shared sentinel for the not-evaluated path. */
    private static final Evaluation NOT_EVALUATED = new Evaluation(false, 0, 0, 0);

    /** Clear state for a player. */
    public void remove(UUID id) {
        lastMessage.remove(id);
        intervalHistory.remove(id);
    }
}
