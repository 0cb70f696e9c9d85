package org.braretec.goatanticheat.check.movement.packettimer;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stateful helper: tracks the wall-clock interval between movement packets per player and maintains a
 * rolling window of recent intervals. Handles the "not enough data" / out-of-range interval cases so the
 * caller only sees usable samples.
 */
public final class IntervalTracker {

    private static final int WINDOW_SIZE = 20;
    private static final int MIN_SAMPLES = 12;

    private final Map<UUID, Long> lastPacketNanos = new ConcurrentHashMap<>();
    private final Map<UUID, Deque<Long>> recentIntervals = new ConcurrentHashMap<>();

    /**
     * Result of recording a new packet. {@code evaluated} is false when there isn't enough data yet
     * (first packet, interval outside 1..200 ms, or fewer than the minimum samples).
     */
    public record Sample(boolean evaluated, int size) {}

    private static final Sample NOT_ENOUGH = new Sample(false, 0);

    /** Record a movement packet's arrival time and extend the rolling interval window. */
    public Sample recordInterval(final UUID id, final long now) {
        // put returns the previous stamp, so a player's first packet only seeds the map and yields
        // no sample.
        Long last = lastPacketNanos.put(id, now);
        if (last == null) return NOT_ENOUGH;
        // Integer division truncates: a 1.9 ms gap becomes 1, and anything under 1 ms becomes 0
        // and is dropped below.
        long intervalMs = (now - last) / 1_000_000L;
        // A gap of 0 ms, a negative gap or one over 200 ms leaves the window untouched, but the
        // stamp above has already moved forward.
        if (intervalMs <= 0 || intervalMs > 200) return NOT_ENOUGH;
        Deque<Long> intervals = recentIntervals.computeIfAbsent(id, k -> new ArrayDeque<>(WINDOW_SIZE));
        // Evicting before appending keeps the window at 20 intervals or fewer.
        if (intervals.size() >= WINDOW_SIZE) intervals.pollFirst();
        intervals.addLast(intervalMs);
        // Only the 12th and later stored intervals produce an evaluated sample.
        if (intervals.size() < MIN_SAMPLES) return NOT_ENOUGH;
        return new Sample(true, intervals.size());
    }

    /** Average of the rolling intervals in ms, or {@code fallback} when there's no data yet. */
    public double averageIntervalMs(final UUID id, final double fallback) {
        Deque<Long> intervals = recentIntervals.get(id);
        if (intervals == null) return fallback;
        return intervals.stream().mapToLong(Long::longValue).average().orElse(fallback);
    }

    public void remove(final UUID id) {
        lastPacketNanos.remove(id);
        recentIntervals.remove(id);
    }
}
