/*
 * Counts each player's left and right clicks that fall within a sliding time window, keeping
 * separate timestamp queues for each button.
 */
package org.braretec.goatanticheat.check.world.autoclick;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class ClickRateTracker {

    private final Map<UUID, Deque<Long>> leftClicks  = new ConcurrentHashMap<>();
    private final Map<UUID, Deque<Long>> rightClicks = new ConcurrentHashMap<>();

    /** Returns the post-add deque size after pruning entries older than {@code windowMs}. */
    public int recordAndCount(UUID id, boolean left, long now, long windowMs) {
        Map<UUID, Deque<Long>> store = left ? leftClicks : rightClicks;
        Deque<Long> window = store.computeIfAbsent(id, k -> new ArrayDeque<>());
        // ArrayDeque is not thread-safe, so each player's queue is locked while it is changed and
        // counted.
        synchronized (window) {
            window.addLast(now);
            while (!window.isEmpty() && now - window.peekFirst() > windowMs) window.pollFirst();
            // An entry exactly windowMs old is kept. With a 1000 ms window, clicks at 0, 500 and
            // 1000 give 3, and a click at 1001 drops the 0 and still gives 3.
            return window.size();
        }
    }

    public void removeAll(UUID id) {
        leftClicks.remove(id);
        rightClicks.remove(id);
    }
}
