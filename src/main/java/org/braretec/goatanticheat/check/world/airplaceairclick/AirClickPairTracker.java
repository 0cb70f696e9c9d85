package org.braretec.goatanticheat.check.world.airplaceairclick;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class AirClickPairTracker {

    private final Map<UUID, Long> lastAirClickMs = new ConcurrentHashMap<>();

    /**
     * Shares the player's single timestamp with recordWeakAndCheckPair, so a hit can pair with the
     * next weak click.
     */
    public void recordHit(UUID uuid, long nowMs) {
        lastAirClickMs.put(uuid, nowMs);
    }

    /** Records this time and returns true when the previously recorded time lies inside the window. */
    public boolean recordWeakAndCheckPair(UUID uuid, long nowMs, long windowMs) {
        // put returns the previous time and stores the new one in one step; the first call for a
        // player returns false.
        Long prev = lastAirClickMs.put(uuid, nowMs);
        return prev != null && (nowMs - prev) <= windowMs;
    }

    public void removeAll(UUID uuid) {
        lastAirClickMs.remove(uuid);
    }
}
