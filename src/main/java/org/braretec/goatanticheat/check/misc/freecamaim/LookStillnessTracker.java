package org.braretec.goatanticheat.check.misc.freecamaim;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-player "time since head last moved" tracker for the
 * freecam aim check. Records player-move snapshots, derives a
 * per-move rotation speed from yaw / pitch deltas, and reports
 * how long ago the head last changed orientation past a 0.05-degree
 * movement threshold.
 */
public final class LookStillnessTracker {

    private final Map<UUID, Long> lastLookChange = new ConcurrentHashMap<>();
    private final Map<UUID, float[]> lastLook = new ConcurrentHashMap<>();
    private final Map<UUID, Double> rotSpeed = new ConcurrentHashMap<>();

    /** Record a player-move snapshot. Updates the last-look-change clock when yaw or pitch moved past 0.05-degree. */
    public void recordMove(UUID id, float yaw, float pitch) {
        float[] prev = lastLook.get(id);
        // nanoTime is used instead of wall time so that elapsed values ignore system clock
        // changes.
        long now = System.nanoTime() / 1_000_000L;
        if (prev != null) {
            double dy = Math.abs(wrap(yaw - prev[0]));
            double dp = Math.abs(pitch - prev[1]);
            // Speed is the wrapped yaw delta plus the pitch delta in degrees per move, so yaw
            // going from 359 to 1 counts as 2, not 358.
            rotSpeed.put(id, dy + dp);
        }
        // The stored look only moves on a change over 0.05 degrees, so tiny moves add up against
        // it until one exceeds the threshold. Speed is measured against this stored look as well.
        if (prev == null || Math.abs(prev[0] - yaw) > 0.05f || Math.abs(prev[1] - pitch) > 0.05f) {
            lastLook.put(id, new float[] { yaw, pitch });
            lastLookChange.put(id, now);
        }
    }

    /** Wrap a yaw-delta to [-180, 180] for accurate rotation-speed sums. */
    private static double wrap(double d) {
        d %= 360.0;
        if (d > 180.0) d -= 360.0;
        if (d < -180.0) d += 360.0;
        return d;
    }

    /** Time since the last player orientation-change, in milliseconds, or {@code null} before any move was recorded. */
    public Long elapsedMs(UUID id) {
        Long t = lastLookChange.get(id);
        return t == null ? null : (System.nanoTime() / 1_000_000L) - t;
    }

    /** Rotation speed at the most recent move snapshot, or {@code null} when no prior move yet. */
    public Double rotSpeed(UUID id) {
        return rotSpeed.get(id);
    }

    /** Clear state for a player. */
    public void remove(UUID id) {
        lastLookChange.remove(id);
        lastLook.remove(id);
        rotSpeed.remove(id);
    }
}
