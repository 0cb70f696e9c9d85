package org.braretec.goatanticheat.check.movement.fastclimb;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-player rolling buffer of recent vertical movement samples, used to judge
 * the ascent rate of a FastClimb sample against the player's recent history.
 */
public final class AscentRateTracker {

    /** Number of samples kept per player. */
    private static final int WINDOW_SIZE = 10;

    /** Minimum samples before the average is trusted at all. */
    private static final int MIN_SAMPLES = 6;

    /** deltaY above this counts as a "fast" sample (blocks/tick, vertical axis only). */
    private static final double FAST_STEP_PER_TICK = 0.14;

    /** Per-player window of recent deltaY samples. */
    private final Map<UUID, Deque<Double>> recentAscents = new ConcurrentHashMap<>();

    /**
     * A snapshot of the buffer once the push-and-prune has run: {@code avg} is the
     * mean deltaY, {@code fast} the count of fast samples, {@code size} the buffer size.
     */
    public record Sample(boolean evaluated, double avg, int fast, int size) {}

    /** MIN_SAMPLES not yet buffered. Shared across callers. */
    private static final Sample NOT_ENOUGH = new Sample(false, 0, 0, 0);

    /**
     * Push this tick's {@code deltaY} into the player's rolling window (dropping the
     * oldest beyond {@link #WINDOW_SIZE}) and, once {@link #MIN_SAMPLES} are buffered,
     * report the mean and the number of samples above {@link #FAST_STEP_PER_TICK}.
     */
    public Sample record(UUID id, double deltaY) {
        Deque<Double> history = recentAscents.computeIfAbsent(id, k -> new ArrayDeque<>(WINDOW_SIZE));
        // The oldest sample goes before the push, so the window never exceeds WINDOW_SIZE.
        if (history.size() >= WINDOW_SIZE) {
            history.pollFirst();
        }
        history.addLast(deltaY);
        // The first five pushes report NOT_ENOUGH, but their samples are still kept.
        if (history.size() < MIN_SAMPLES) {
            return NOT_ENOUGH;
        }

        double avg = 0.0;
        for (double v : history) {
            avg += v;
        }
        // Example: 0.2, 0.2, 0.1, 0.1, 0.1 and 0.1 average 0.133 with two fast samples.
        avg /= history.size();

        int fast = 0;
        for (double v : history) {
            // Strictly above, so a deltaY of exactly 0.14 is not fast.
            if (v > FAST_STEP_PER_TICK) {
                fast++;
            }
        }
        return new Sample(true, avg, fast, history.size());
    }

    /** Drop a player's window. */
    public void remove(UUID id) {
        recentAscents.remove(id);
    }
}
