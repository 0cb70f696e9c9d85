package org.braretec.goatanticheat.check.movement.fly;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-player grace window after a Mace smash, with the window length supplied
 * by the caller.
 */
public final class MaceSmashGraceTracker {

    private final Map<UUID, Long> recentMaceSmashUntil = new ConcurrentHashMap<>();

    /** Open a grace window for {@code id} after a Mace smash, ending at {@code now + graceMs}. */
    public void markSmash(UUID id, long now, long graceMs) {
        // A new smash overwrites the end time, even with an earlier one.
        recentMaceSmashUntil.put(id, now + graceMs);
    }

    /**
     * True while the grace window for {@code id} is active at {@code now}; removes
     * the entry once it has lapsed. Mutates state only on the expiry path.
     */
    public boolean isActiveAndPrune(UUID id, long now) {
        Long smashUntil = recentMaceSmashUntil.get(id);
        if (smashUntil == null) return false;
        // Example: now 1000 and grace 500 give an end of 1500; at 1500 the entry is removed and
        // false returned.
        if (now < smashUntil) return true;
        recentMaceSmashUntil.remove(id);
        return false;
    }

    /** Drop a player's entry. */
    public void clear(UUID id) {
        recentMaceSmashUntil.remove(id);
    }
}
