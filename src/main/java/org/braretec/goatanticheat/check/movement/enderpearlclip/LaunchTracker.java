package org.braretec.goatanticheat.check.movement.enderpearlclip;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-player launch tracking for the downward-clip / floor-clip detection.
 * Each record holds the launch time, pitch and whether the player was
 * supported; take() consumes it.
 */
public final class LaunchTracker {

    public record LaunchInfo(double ms, double pitch, boolean supported) {
    }

    private final Map<UUID, LaunchInfo> launches = new ConcurrentHashMap<>();

    public void record(UUID id, double ms, double pitch, boolean supported) {
        // A new launch replaces any earlier record not yet taken, so only the latest throw is
        // matched.
        launches.put(id, new LaunchInfo(ms, pitch, supported));
    }

    public LaunchInfo take(UUID id) {
        // Returns null when nothing was recorded or it was already taken, which the detector
        // treats as no match.
        return launches.remove(id);
    }

    public void remove(UUID id) {
        launches.remove(id);
    }
}
