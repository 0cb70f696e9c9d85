package org.braretec.goatanticheat.check.movement.safewalk;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stateful helper: buckets "stand-limit" hits per player and reports when the rolling count reaches a
 * repeat threshold.
 */
public final class StandLimitTracker {

    private final Map<UUID, Deque<Long>> standLimitHits = new ConcurrentHashMap<>();

    public record Result(boolean evaluated, int size, boolean reached) {}

    /**
     * Records a stand-limit tick for this player and reports the rolling count of recent hits. When the
     * count reaches {@code needed}, the bucket is cleared so the next hit starts a fresh trail. When the
     * caller passes {@code atLimit=false} we instead evict expired hits and return the current state.
     */
    public Result recordAndCheck(final UUID id, final boolean atLimit, final long now,
                                 final long windowMs, final int needed) {
        // The bucket is created even on a call with atLimit false.
        Deque<Long> q = standLimitHits.computeIfAbsent(id, k -> new ArrayDeque<>());
        // Without a hit, only expired stamps are dropped; evaluated and reached are false, and
        // size is the remaining count.
        if (!atLimit) {
            while (!q.isEmpty() && now - q.peekFirst() > windowMs) q.pollFirst();
            return new Result(false, q.size(), false);
        }
        // The hit is appended before trimming, so it always counts toward size.
        q.addLast(now);
        while (!q.isEmpty() && now - q.peekFirst() > windowMs) q.pollFirst();
        int size = q.size();
        boolean reached = size >= needed;
        // Clearing on a reach restarts the trail. With needed 3, hits 3, 6 and 9 reach inside one
        // window.
        if (reached) q.clear();
        return new Result(true, size, reached);
    }

    public void remove(final UUID id) {
        standLimitHits.remove(id);
    }
}
