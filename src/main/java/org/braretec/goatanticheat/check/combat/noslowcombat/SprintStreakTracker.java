package org.braretec.goatanticheat.check.combat.noslowcombat;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Sprint streak counter per player, purely in memory. */
public final class SprintStreakTracker {
    private final Map<UUID, Integer> sprintStreak = new ConcurrentHashMap<>();

    /** Increments the streak and returns the new count. */
    public int increment(UUID id) { return sprintStreak.merge(id, 1, Integer::sum); }

    /**
     * Removing rather than zeroing makes the next increment start the streak at 1.
     */
    public void reset(UUID id) { sprintStreak.remove(id); }
}
