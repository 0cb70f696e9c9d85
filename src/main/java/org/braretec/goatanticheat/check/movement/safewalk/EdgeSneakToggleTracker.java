package org.braretec.goatanticheat.check.movement.safewalk;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stateful helper: buckets timestamps of edge-sneak toggles per player and reports the current count
 * within a rolling window. When the count reaches the threshold the bucket is cleared so the next
 * accumulation starts fresh.
 */
public final class EdgeSneakToggleTracker {

    private final Map<UUID, Deque<Long>> edgeToggles = new ConcurrentHashMap<>();

    public record Result(int size, boolean reached) {}

    /**
     * Adds {@code now} to the player's bucket, trims anything older than {@code windowMs}, and reports
     * how many timestamps remain and whether that count has reached {@code needed}. When reached, the
     * bucket is cleared automatically (so the next accumulation starts fresh).
     */
    public Result recordAndCheck(final UUID id, final long now, final long windowMs, final int needed) {
        Deque<Long> q = edgeToggles.computeIfAbsent(id, k -> new ArrayDeque<>());
        // The new stamp is appended before trimming, so it always counts and size is at least 1. A
        // stamp exactly windowMs old is kept.
        q.addLast(now);
        while (!q.isEmpty() && now - q.peekFirst() > windowMs) q.pollFirst();
        int size = q.size();
        boolean reached = size >= needed;
        // Clearing on a reach restarts the count. With needed 3, a steady burst reaches on the
        // 3rd, 6th and 9th toggle, not on every toggle after the 3rd.
        if (reached) q.clear();
        return new Result(size, reached);
    }

    public void remove(final UUID id) {
        edgeToggles.remove(id);
    }
}
