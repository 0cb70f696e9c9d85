package org.braretec.goatanticheat.check.movement.nofall;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-player pending fall check: holds a captured fall distance and the
 * deadline timestamp of the check.
 */
public final class PendingFallTracker {

    /**
     * @param distance  captured fall distance
     * @param expiresAtMs  deadline timestamp in milliseconds
     */
    public record PendingFall(double distance, long expiresAtMs) {}

    private final Map<UUID, PendingFall> pendingFallCheck = new ConcurrentHashMap<>();

    public PendingFall get(UUID id) {
        // This returns null when nothing is pending. Expiry is not checked here, so callers
        // compare expiresAtMs themselves.
        return pendingFallCheck.get(id);
    }

    public void schedule(UUID id, double distance, long expiresAtMs) {
        // Only one check is held per player; scheduling again replaces the earlier distance and
        // deadline.
        pendingFallCheck.put(id, new PendingFall(distance, expiresAtMs));
    }

    public void remove(UUID id) {
        pendingFallCheck.remove(id);
    }
}
