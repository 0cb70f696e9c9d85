package org.braretec.goatanticheat.check.combat.aimsnap;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-player last-rotation store for the absolute yaw/pitch deltas the snap
 * check reasons over. The first rotation only establishes a baseline (null delta).
 */
public final class RotationDeltaTracker {

    /** Absolute yaw/pitch delta between two consecutive rotation samples. */
    public record Delta(double yawDelta, double pitchDelta) {}

    private final Map<UUID, float[]> lastRotation = new ConcurrentHashMap<>();

    /**
     * Stores the new rotation and returns the delta to the previous one, or null on the
     * first sample (no baseline yet — nothing to compare, don't check).
     */
    public Delta recordAndDelta(UUID id, float yaw, float pitch) {
        // The new rotation is stored before the delta is computed, so even the first sample sets
        // the baseline.
        float[] last = lastRotation.put(id, new float[]{yaw, pitch});
        if (last == null) return null;
        double yawDelta = Math.abs(angleDiff(yaw, last[0]));
        // Pitch is subtracted directly and is not wrapped.
        double pitchDelta = Math.abs(pitch - last[1]);
        return new Delta(yawDelta, pitchDelta);
    }

    /** Signed angular difference normalized to [-180, 180] (folds over ±180 into a short arc). */
    private static double angleDiff(float a, float b) {
        // Java's % keeps the sign of the dividend. For 179 to -179, -358 % 360 is -358, which
        // folds to 2.
        double diff = (a - b) % 360.0;
        if (diff > 180.0) diff -= 360.0;
        if (diff < -180.0) diff += 360.0;
        return diff;
    }

    public void clear(UUID id) {
        lastRotation.remove(id);
    }
}
