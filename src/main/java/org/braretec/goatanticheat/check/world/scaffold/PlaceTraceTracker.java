package org.braretec.goatanticheat.check.world.scaffold;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-player placement "trace" history. Tracks the last placement's timestamp,
 * yaw and pitch, and counts consecutive placements; the count restarts at 1
 * when more than 5 seconds pass between placements.
 */
public final class PlaceTraceTracker {

    private record Sample(long atMs, double yaw, double pitch, double count) {}

    /** Result of a tick: deltas to the previous placement plus the run count. */
    public record Result(double dt, double dyaw, double dpitch, double count) {}

    /** id -> last sample. */
    private final Map<UUID, Sample> traceLast = new ConcurrentHashMap<>();

    /**
     * Records this placement and returns the delta values to the previous one.
     *
     * @param id      player UUID
     * @param now     current ms timestamp
     * @param yaw     current yaw
     * @param pitch   current pitch
     * @return Result with dt/dyaw/dpitch (dt = -1 when no prior sample)
     */
    public Result recordAndDiff(UUID id, long now, double yaw, double pitch) {
        Sample prev = traceLast.get(id);
        // A dt of -1 marks the first sample, and dyaw and dpitch are then 0.
        double dt = prev == null ? -1 : now - prev.atMs();
        // This wraps into [-180, 180), so yaw 350 to 10 gives +20, not -340.
        double dyaw = prev == null ? 0 : ((yaw - prev.yaw()) % 360 + 540) % 360 - 180;
        // Pitch is a plain difference with no wrapping.
        double dpitch = prev == null ? 0 : pitch - prev.pitch();
        // Gaps over 5000 ms restart the count at 1; exactly 5000 ms still continues the run.
        double count = prev == null || dt > 5000 ? 1 : prev.count() + 1;
        // The sample is stored even when the count resets, so the next dt is measured from this
        // placement.
        traceLast.put(id, new Sample(now, yaw, pitch, count));
        return new Result(dt, dyaw, dpitch, count);
    }

    /** Drops state for a player. Call from logout handler. */
    public void remove(UUID id) {
        traceLast.remove(id);
    }
}
