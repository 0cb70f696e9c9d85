package org.braretec.goatanticheat.check;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Streak requirement for flagging: a detector only flags after {@code needed}
 * strong samples, each recorded within {@link #RESET_WINDOW_MS} of the previous
 * one. Reaching the requirement resets the streak.
 */
public class ConfirmationTracker {

    /**
     * After this quiet interval the streak dies out and counting restarts.
     */
    private static final long RESET_WINDOW_MS = 30_000L;

    private record Streak(int count, long lastSeenMs) {}

    private final Map<UUID, Streak> streaks = new ConcurrentHashMap<>();

    /**
     * Record a sample and report whether the flag is confirmed.
     *
     * @param needed strong samples required in a row;
     *               1 means the current strong sample already confirms.
     * @return true once {@code needed} strong samples occur in a row (state resets).
     */
    public boolean recordAndCheck(UUID playerId, int needed) {
        // Monotonic clock, so wall-clock changes neither break nor stretch a streak.
        long now = System.nanoTime() / 1_000_000L;
        int required = Math.max(1, needed);
        // Lets the compute lambda report the result. compute is atomic per key, so counting and
        // reset happen together.
        boolean[] reached = {false};
        streaks.compute(playerId, (uuid, previous) -> {
            // A gap of more than 30 000 ms restarts the count; exactly 30 000 still continues it.
            int base = previous != null && now - previous.lastSeenMs() <= RESET_WINDOW_MS
                ? previous.count() : 0;
            int next = base + 1;
            if (next >= required) {
                reached[0] = true;
                // Reaching the requirement resets to 0. With needed = 3, samples 1 and 2 return
                // false, sample 3 returns true, and sample 4 starts over.
                return new Streak(0, now);
            }
            return new Streak(next, now);
        });
        return reached[0];
    }

    public void clear(UUID playerId) {
        streaks.remove(playerId);
    }
}
