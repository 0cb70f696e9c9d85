package org.braretec.goatanticheat.check.combat.aimsnap;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.braretec.goatanticheat.check.VLTracker;

/**
 * Per-player rolling window of snap-onto-a-hitbox-center classifications: a single snap
 * proves nothing, so the share of center hits within the window must reach a minimum
 * before anything accumulates.
 */
public final class SnapEvidenceWindow {

    public record Result(boolean evaluated, boolean flagged, long exact, int size) {}

    /**
     * Since the window holds at most 12, a minSamples above 12 never evaluates.
     */
    private static final int SNAP_WINDOW = 12;

    private final Map<UUID, Deque<Boolean>> snapWindow = new ConcurrentHashMap<>();
    private final VLTracker snapVl = new VLTracker();

    /**
     * Records one tick's classification and, once the window has enough samples, adds
     * violation level if the exact-hit share within it reaches {@code minRatio} — confidence
     * fading in from 0.5 at that threshold to 1.0 at 100%.
     */
    public Result recordAndEvaluate(
            UUID id, boolean hitCenter, int minSamples, double minRatio, double threshold) {
        Deque<Boolean> win = snapWindow.computeIfAbsent(id, k -> new ArrayDeque<>(SNAP_WINDOW));
        // ArrayDeque is not thread-safe, so each player's window is locked while it is read and
        // changed.
        synchronized (win) {
            // The oldest entry is evicted before adding, which keeps the size at 12 or below.
            if (win.size() >= SNAP_WINDOW) win.pollFirst();
            win.addLast(hitCenter);
            // With too few samples, nothing is added and nothing decays.
            if (win.size() < minSamples) return new Result(false, false, 0L, win.size());
            long exact = win.stream().filter(Boolean::booleanValue).count();
            double ratio = (double) exact / win.size();
            if (ratio >= minRatio) {
                // For minRatio 0.5 and 9 of 12 hits, the ratio is 0.75, giving 0.5 + 0.25/0.5*0.5
                // = 0.75.
                double conf = Math.min(1.0, 0.5 + (ratio - minRatio) / (1.0 - minRatio) * 0.5);
                snapVl.addViolation(id, conf, 0.0, 1.0, 2.0);
                boolean flagged = snapVl.checkAndReset(id, threshold);
                return new Result(true, flagged, exact, win.size());
            }
            // Below the minimum share: slowly drain the accumulated violation level.
            snapVl.decay(id, 0.25);
            return new Result(true, false, exact, win.size());
        }
    }

    public void clear(UUID id) {
        snapWindow.remove(id);
        snapVl.clear(id);
    }
}
