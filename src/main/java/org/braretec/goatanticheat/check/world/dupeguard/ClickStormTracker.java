package org.braretec.goatanticheat.check.world.dupeguard;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-player click-storm accounting for DupeGuard — a rolling 1s window plus a
 * cooldown so one storm flags once, not per click.
 */
public final class ClickStormTracker {

    /** Storm evaluation: {@code fired} once the threshold is crossed, with the
     * current {@code count}. */
    public record Evaluation(boolean fired, long count) {}

    /** [windowStart, clickCount] per player. */
    private final Map<UUID, long[]> clickWindow = new ConcurrentHashMap<>();

    /** Timestamp of the last storm flag per player (for cooldown). */
    private final Map<UUID, Long> lastStormFlag = new ConcurrentHashMap<>();

    /**
     * Count a click in the 1s window and report whether the storm threshold was
     * crossed and not still within cooldown.
     */
    public Evaluation recordClick(UUID id, long now, long threshold, long cooldownMs) {
        // The per-player array doubles as the lock, so the reset, increment and threshold test
        // happen together.
        long[] win = clickWindow.computeIfAbsent(id, k -> new long[]{now, 0L});
        synchronized (win) {
            // The window is fixed, not sliding. Starting at 0, a click at 1000 still counts, and
            // one at 1001 starts a new window.
            if (now - win[0] > 1000L) { win[0] = now; win[1] = 0L; }
            win[1]++;
            if (win[1] >= threshold) {
                Long last = lastStormFlag.get(id);
                // The cooldown is strict: a flag exactly cooldownMs after the last is suppressed.
                // Counting continues meanwhile.
                if (last == null || now - last > cooldownMs) {
                    lastStormFlag.put(id, now);
                    return new Evaluation(true, win[1]);
                }
            }
            // The count is reported even when under threshold or cooling down.
            return new Evaluation(false, win[1]);
        }
    }

    public void removeAll(UUID id) {
        clickWindow.remove(id);
        lastStormFlag.remove(id);
    }
}
