package org.braretec.goatanticheat.check.world.scaffold;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tracks the last-hit timestamp per player for weak/center hit pairing.
 * Caller supplies the pairing window.
 */
public final class CenterHitPairTracker {

    private final Map<UUID, Long> lastCenterHitMs = new ConcurrentHashMap<>();

    /**
     * Records a center hit at {@code nowMs} so the next weak hit can be
     * paired against it.
     */
    public void recordHit(UUID id, long nowMs) {
        lastCenterHitMs.put(id, nowMs);
    }

    /**
     * Called when the current hit is weak. Records the weak timestamp AND
     * checks if a previously recorded hit exists within {@code windowMs}.
     *
     * @return true if a pair fired; false otherwise.
     */
    public boolean recordWeakAndCheckPair(UUID id, long nowMs, long windowMs) {
        // put returns the previous value, so storing and reading happen in one map call. The weak
        // hit becomes the new anchor, so center at 1000, weak at 1150 and weak at 1300 with a
        // window of 200 both pair.
        Long prev = lastCenterHitMs.put(id, nowMs);
        // The window is inclusive, so a gap of exactly windowMs still pairs.
        return prev != null && nowMs - prev <= windowMs;
    }

    public void remove(UUID id) {
        lastCenterHitMs.remove(id);
    }
}
