package org.braretec.goatanticheat.check.movement.safewalk;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Time-windowed flag store: when a player places a block we stamp the moment, so a grace window after
 * the placement can be checked.
 */
public final class PlaceGraceTracker {

    private final Map<UUID, Long> lastPlaceMs = new ConcurrentHashMap<>();

    /** Stamps the moment a block was placed for the grace-window check that follows. */
    public void markPlaced(final UUID id, final long nowMs) {
        // Only the latest placement is kept, so each place restarts the grace window.
        lastPlaceMs.put(id, nowMs);
    }

    /** True while the grace window after a recent place is still active. */
    public boolean isActive(final UUID id, final long nowMs, final long graceMs) {
        Long placed = lastPlaceMs.get(id);
        // Strict less-than: with graceMs 500, a place at 1000 is active through 1499 and inactive
        // at 1500.
        return placed != null && nowMs - placed < graceMs;
    }

    public void remove(final UUID id) {
        lastPlaceMs.remove(id);
    }
}
