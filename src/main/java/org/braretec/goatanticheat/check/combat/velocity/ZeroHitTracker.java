package org.braretec.goatanticheat.check.combat.velocity;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Sliding-window tracker for zero-knockback hits. When the count of such
 * hits inside the configured window reaches the flag threshold, the
 * detector fires and the window is emptied.
 */
public final class ZeroHitTracker {

    private final Map<UUID, Deque<Long>> zeroHits = new ConcurrentHashMap<>();

    /** Outcome of one zero-hit registration. */
    public record Result(boolean reached, int count) {}

    /**
     * Append {@code nowMs} to the player's deque, evict timestamps older than
     * {@code windowMs}, and report whether the in-window count reached the
     * {@code toFlag} threshold. When {@code reached} is true the deque is
     * cleared so the next alert needs a fresh streak.
     */
    public Result register(UUID id, long nowMs, long windowMs, int toFlag) {
        Deque<Long> d = this.zeroHits.computeIfAbsent(id, k -> new ArrayDeque<>());
        int count;
        boolean reached;
        synchronized (d) {
            d.addLast(nowMs);
            while (!d.isEmpty() && (nowMs - d.peekFirst()) > windowMs) {
                d.pollFirst();
            }
            count = d.size();
            reached = count >= toFlag;
            if (reached) {
                // Drop the deque so the next alert needs a fresh streak.
                d.clear();
            }
        }
        return new Result(reached, count);
    }

    public void clear(UUID id) {
        this.zeroHits.remove(id);
    }
}
