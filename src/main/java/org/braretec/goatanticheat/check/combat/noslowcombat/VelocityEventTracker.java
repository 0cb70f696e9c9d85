package org.braretec.goatanticheat.check.combat.noslowcombat;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Remembers when each player last received a server-side velocity push.
 */
public final class VelocityEventTracker {
    /**
     * Holds millisecond timestamps as passed to record, so nowMs and windowMs must use the same
     * clock.
     */
    private final Map<UUID, Long> lastVelocityEventMs = new ConcurrentHashMap<>();

    public void record(UUID id, long nowMs) { lastVelocityEventMs.put(id, nowMs); }

    /** True if a velocity event occurred within {@code windowMs} of {@code nowMs}. */
    public boolean recentlyPushed(UUID id, long nowMs, long windowMs) {
        Long lastVel = lastVelocityEventMs.get(id);
        // No record gives false. The test is strictly less-than, so a push exactly windowMs ago no
        // longer counts.
        return lastVel != null && nowMs - lastVel < windowMs;
    }

    public void clear(UUID id) { lastVelocityEventMs.remove(id); }
}
