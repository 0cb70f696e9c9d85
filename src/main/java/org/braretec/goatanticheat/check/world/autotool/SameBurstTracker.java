package org.braretec.goatanticheat.check.world.autotool;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-player rolling window of hotbar switches that landed in the same packet burst as a dig
 * start. A switch to a tool known not to be faster discounts one entry.
 */
public final class SameBurstTracker {

    /** {@code fired} once {@code total} in the window reaches {@code need}. */
    public record Result(boolean fired, int total, int need) {}

    private final Map<UUID, Deque<Long>> switches = new ConcurrentHashMap<>();

    /**
     * Adds one switch at {@code nowMs}, drops entries older than {@code windowMs}, and fires at
     * {@code threshold}. The window is emptied on firing, so the next flag needs a fresh run.
     * {@code newBetter} needs no weighting here: the caller already picks the threshold from it.
     */
    public Result recordSwitch(UUID id, long nowMs, boolean newBetter, long windowMs, int threshold) {
        Deque<Long> win = switches.computeIfAbsent(id, k -> new ArrayDeque<>());
        // ArrayDeque is not thread-safe; the concurrent map only guards the lookup.
        synchronized (win) {
            win.addLast(nowMs);
            while (!win.isEmpty() && nowMs - win.peekFirst() > windowMs) win.pollFirst();
            int total = win.size();
            boolean fired = total >= threshold;
            if (fired) win.clear();
            return new Result(fired, total, threshold);
        }
    }

    /** Removes the oldest counted switch, if any. */
    public void discountNonBetterSwitch(UUID id) {
        Deque<Long> win = switches.get(id);
        if (win == null) return;
        synchronized (win) {
            win.pollFirst();
        }
    }

    public void remove(UUID id) {
        switches.remove(id);
    }
}
