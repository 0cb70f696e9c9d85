package org.braretec.goatanticheat.check.combat.reach;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.braretec.goatanticheat.check.VLTracker;

/**
 * Sliding-window reach-streak tracker. Per-player window of the last
 * {@link #OVER_WINDOW} hits' over-reach bits; the oldest entry is dropped
 * once the window is full.
 */
public final class OverRangeWindowTracker {

    /** Window size (entries kept). */
    public static final int OVER_WINDOW = 14;
    /** Over-reach entries required inside the window before a violation is added. */
    public static final int OVER_MIN_COUNT = 4;

    private final Map<UUID, Deque<Boolean>> overWindow = new ConcurrentHashMap<>();
    // Violation buffer the window feeds toward flag-time.
    private final VLTracker windowVl = new VLTracker();

    /**
     * Push a hit's over-reach bit and, if it was over and the window holds at
     * least {@link #OVER_MIN_COUNT} over entries, add a violation. Returns true
     * when the violation level reaches {@code threshold}.
     */
    public boolean recordAndEvaluate(UUID id, boolean over, double threshold) {
        Deque<Boolean> win = overWindow.computeIfAbsent(id, k -> new ArrayDeque<>(OVER_WINDOW));
        synchronized (win) {
            if (win.size() >= OVER_WINDOW) win.pollFirst();
            win.addLast(over);
            if (over) {
                long count = win.stream().filter(Boolean::booleanValue).count();
                if (count >= OVER_MIN_COUNT) {
                    windowVl.addViolation(id);
                    return windowVl.checkAndReset(id, threshold);
                }
            }
            return false;
        }
    }

    public void clear(UUID id) {
        overWindow.remove(id);
        windowVl.clear(id);
    }
}
