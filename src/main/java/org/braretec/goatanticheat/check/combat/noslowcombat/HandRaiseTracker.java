package org.braretec.goatanticheat.check.combat.noslowcombat;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Time the player has had their hand raised, per player, purely in memory. */
public final class HandRaiseTracker {
    private final Map<UUID, Long> handRaisedSince = new ConcurrentHashMap<>();

    /** Records the hand-raise-start time if new, and returns how many ms the hand has been up. */
    public long markAndElapsed(UUID id, long nowMs) {
        // Only the first call stores nowMs, and it returns 0. Later calls keep that start, so
        // elapsed grows until clear().
        long since = handRaisedSince.computeIfAbsent(id, k -> nowMs);
        return nowMs - since;
    }

    public void clear(UUID id) { handRaisedSince.remove(id); }
}
