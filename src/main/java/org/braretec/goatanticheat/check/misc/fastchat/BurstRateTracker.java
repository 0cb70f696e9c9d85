package org.braretec.goatanticheat.check.misc.fastchat;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-player rolling burst detector: keeps the last {@code maxMsg}
 * message timestamps. Once the deque is full, the span from the OLDEST
 * timestamp to the newest tells how long {@code maxMsg} messages took.
 */
public final class BurstRateTracker {

    private final Map<UUID, Deque<Long>> recent = new ConcurrentHashMap<>();

    /**
     * Record a message at {@code now} and return the burst window span in
     * milliseconds, or -1 while fewer than {@code maxMsg} messages have
     * been seen. Also trims the deque to {@code maxMsg} entries.
     */
    public long spanWithinWindow(UUID id, long now, int maxMsg) {
        Deque<Long> win = recent.computeIfAbsent(id, k -> new ArrayDeque<>());
        // The deque is locked because ArrayDeque is not thread-safe and the concurrent map only
        // guards the lookup.
        synchronized (win) {
            win.addLast(now);
            while (win.size() > maxMsg) {
                win.pollFirst();
            }
            if (win.size() < maxMsg) {
                return -1L;
            }
            // With maxMsg 5 and timestamps 1000, 1100, 1200, 1300, 1400, the span is 400 ms for
            // five messages.
            return now - win.peekFirst();
        }
    }

    /** Clear state for a player. */
    public void remove(UUID id) {
        recent.remove(id);
    }
}
