package org.braretec.goatanticheat.check.movement.airjump;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Classifies a Y-delta observation into one of:
 * <ul>
 *   <li>{@link Kind#NONE} — no arc in flight, or no re-impulse detected</li>
 *   <li>{@link Kind#ARMED} — this frame is a candidate re-impulse, resolved on the next frame</li>
 *   <li>{@link Kind#SUSTAINED} — previous frame re-impulsed upward, Y still climbing</li>
 *   <li>{@link Kind#NOT_SUSTAINED} — previous frame re-impulsed upward, Y collapsed</li>
 * </ul>
 *
 * <p>The re-impulse detector fires when {@code deltaY - lastDeltaY > RENEWED_IMPULSE_THRESHOLD}
 * <em>and</em> the arc had started descending (a sample lower than the one before it).
 */
public final class JumpArcTracker {

    /** Minimum rise in Δy over the previous sample to be considered a fresh
     *  upward impulse. */
    private static final double RENEWED_IMPULSE_THRESHOLD = 0.28;

    public enum Kind { NONE, ARMED, NOT_SUSTAINED, SUSTAINED }

    public record Evaluation(Kind kind, double prevDeltaY, double impulseDelta, double nextDeltaY) {}

    private static final Evaluation NONE_EVAL = new Evaluation(Kind.NONE, 0, 0, 0);

    private final Map<UUID, Double> lastDeltaY = new ConcurrentHashMap<>();
    /** Snapshot held at the frame that re-impulsed, measured on the following frame. */
    private final Map<UUID, double[]> pendingImpulse = new ConcurrentHashMap<>();
    /** Whether the arc has started descending since the last re-impulse. */
    private final Map<UUID, Boolean> pastPeak = new ConcurrentHashMap<>();

    /** Observe one Y-delta sample and report the resolved kind. Updates internal state. */
    public Evaluation evaluate(UUID id, double deltaY) {
        // put returns the previous value; a player's first sample only seeds the history and
        // reports NONE.
        Double prev = lastDeltaY.put(id, deltaY);
        // Read before this sample's update, so a drop on this sample cannot also arm on this
        // sample.
        boolean wasPastPeak = pastPeak.getOrDefault(id, false);
        if (prev == null) return NONE_EVAL;

        if (deltaY < prev) pastPeak.put(id, true);

        // Frame where Δy bounces UP beyond the threshold *and* we were descending
        // → candidate re-jump.
        if (wasPastPeak && deltaY > 0 && deltaY - prev > RENEWED_IMPULSE_THRESHOLD) {
            // Example: prev -0.08 and deltaY 0.42 rise by 0.50, above 0.28, so this arms.
            pendingImpulse.put(id, new double[]{ prev, deltaY });
            // The new arc must descend again before another re-impulse can arm.
            pastPeak.put(id, false);
            return new Evaluation(Kind.ARMED, prev, deltaY, 0);
        }

        // Frame after a re-impulse observation
        double[] pending = pendingImpulse.remove(id);
        // The snapshot is resolved by the very next sample only, since it was removed above either
        // way.
        if (pending != null) {
            // A delta of exactly zero counts as not sustained.
            if (deltaY <= 0) {
                return new Evaluation(Kind.NOT_SUSTAINED, pending[0], pending[1], deltaY);
            }
            return new Evaluation(Kind.SUSTAINED, pending[0], pending[1], deltaY);
        }
        return NONE_EVAL;
    }

    /** Drop per-player state. */
    public void clear(UUID id) {
        lastDeltaY.remove(id);
        pendingImpulse.remove(id);
        pastPeak.remove(id);
    }
}
