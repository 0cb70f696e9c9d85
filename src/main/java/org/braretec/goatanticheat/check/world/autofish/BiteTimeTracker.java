package org.braretec.goatanticheat.check.world.autofish;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tracks bite time per player for the min-reaction check.
 */
public final class BiteTimeTracker {

    private final Map<UUID, Long> biteTime = new ConcurrentHashMap<>();

    /** Mark a bite. */
    public void markBite(UUID id, long now) {
        biteTime.put(id, now);
    }

    /** One-shot remove-bite — null if no bite recorded. */
    public Long consumeBite(UUID id) {
        // Removal on read pairs each bite with at most one catch. A second catch with no new bite
        // gets null.
        return biteTime.remove(id);
    }

    public void remove(UUID id) {
        biteTime.remove(id);
    }
}
