package org.braretec.goatanticheat.check.combat.killauralegit;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tracks each attacker's last observed target entity UUID.
 */
public final class TargetTracker {

    private final Map<UUID, UUID> lastTargetId = new ConcurrentHashMap<>();

    /** Stores {@code newTarget} as the attacker's new last-observed target and returns the PRIOR one
     *  (or null on first observation) so the caller can compute whether the target changed. */
    public UUID update(UUID id, UUID newTarget) {
        // newTarget must not be null, since ConcurrentHashMap rejects null values.
        return lastTargetId.put(id, newTarget);
    }

    public void clear(UUID id) {
        lastTargetId.remove(id);
    }
}
