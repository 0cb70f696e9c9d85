package org.braretec.goatanticheat.check.combat.killauralegit;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tracks each player's most recently sampled {@code [yaw, pitch]} rotation.
 */
public final class LastRotationTracker {

    private final Map<UUID, float[]> lastRotation = new ConcurrentHashMap<>();

    /** Stores {@code [yaw, pitch]} as the player's new current rotation and returns the PRIOR one
     *  (or null on first observation) so the caller can compute this tick's delta. */
    public float[] recordAndGetPrevious(UUID id, float yaw, float pitch) {
        // A fresh array is stored each call, so the returned previous array is never overwritten
        // by later records.
        return lastRotation.put(id, new float[]{yaw, pitch});
    }

    public void clear(UUID id) {
        lastRotation.remove(id);
    }
}
