package org.braretec.goatanticheat.check.movement.crawlhitbox;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-player sliding window of claim-hit timestamps for the crawl hitbox check.
 */
public final class ClaimHitTracker {

    private final Map<UUID, Deque<Long>> claimHits = new ConcurrentHashMap<>();

    public record Result(int size, boolean reached) {
    }

    /**
     * Appends the current timestamp, evicts entries older than windowMs, and
     * reports how many are left plus whether that count reached `needed`.
     * When `needed` is reached, the deque is cleared.
     */
    public Result recordAndCheck(UUID id, long now, long windowMs, int needed) {
        Deque<Long> q = claimHits.computeIfAbsent(id, k -> new ArrayDeque<>());
        q.addLast(now);
        // Eviction only looks at the head, so timestamps must arrive in non-decreasing order; an
        // entry exactly windowMs old is kept.
        while (!q.isEmpty() && now - q.peekFirst() > windowMs) {
            q.pollFirst();
        }

        int size = q.size();
        boolean reached = size >= needed;
        if (reached) {
            // Clearing on a hit means the next hit needs `needed` fresh entries instead of firing
            // on every later call.
            q.clear();
        }
        return new Result(size, reached);
    }

    public void remove(UUID id) {
        claimHits.remove(id);
    }
}
