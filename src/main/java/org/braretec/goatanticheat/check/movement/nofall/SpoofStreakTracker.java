package org.braretec.goatanticheat.check.movement.nofall;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-player consecutive spoof-ground tick counter. The threshold is
 * decided by the caller.
 */
public final class SpoofStreakTracker {

    private final Map<UUID, Integer> spoofStreak = new ConcurrentHashMap<>();

    /** @return the new streak value after increment. */
    public int increment(UUID id) {
        // A missing entry starts at 1.
        return spoofStreak.merge(id, 1, Integer::sum);
    }

    public void reset(UUID id) {
        // Storing 0 instead of removing gives the same next increment of 1 but keeps the entry
        // until remove.
        spoofStreak.put(id, 0);
    }

    public void remove(UUID id) {
        spoofStreak.remove(id);
    }
}
