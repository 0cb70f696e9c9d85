package org.braretec.goatanticheat.check.combat.noslowcombat;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Remembers when each player last received a server-side velocity push.
 */
public final class VelocityEventTracker {
    /**
     * Holds nanosecond timestamps as passed to record, so nowNs and windowNs must use the same
     * clock.
     */
    private final Map<UUID, Long> lastVelocityEventMs = new ConcurrentHashMap<>();

    public void record(UUID id, long nowNs) { lastVelocityEventMs.put(id, nowNs); }

    /** True if a velocity event occurred within {@code windowNs} of {@code nowNs}. */
    public boolean recentlyPushed(UUID id, long nowNs, long windowNs) {
        Long lastVel = lastVelocityEventMs.get(id);
        // No record gives false. The test is strictly less-than, so a push exactly windowNs ago no
        // longer counts.
        return lastVel != null && nowNs - lastVel < windowNs;
    }

    public void clear(UUID id) { lastVelocityEventMs.remove(id); }
}
