package org.braretec.goatanticheat.check.movement.elytrafly;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-player grace window of 6 s after the player was propelled.
 */
public final class PropulsionGraceTracker {

    private static final long PROPULSION_GRACE_MS = 6000L;

    private final Map<UUID, Long> lastPropulsion = new ConcurrentHashMap<>();

    /**
     * Records the current time as the player's last propulsion.
     */
    public void markPropelled(UUID id) {
        lastPropulsion.put(id, System.currentTimeMillis());
    }

    /**
     * Returns true if the player was propelled within the last 6 s.
     */
    public boolean isActive(UUID id) {
        Long propelledAt = lastPropulsion.get(id);
        // Uses wall-clock time, so a system clock change stretches or cuts the 6 s grace; a player
        // never marked is never in grace.
        return propelledAt != null && (System.currentTimeMillis() - propelledAt) < PROPULSION_GRACE_MS;
    }

    public void remove(UUID id) {
        lastPropulsion.remove(id);
    }
}
