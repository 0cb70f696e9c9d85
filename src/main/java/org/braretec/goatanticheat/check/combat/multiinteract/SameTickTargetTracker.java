package org.braretec.goatanticheat.check.combat.multiinteract;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Per-player set of distinct targets seen within a time window; the set is reset once more than
 * the window has passed since the previous hit.
 */
public final class SameTickTargetTracker {
    private final Map<UUID, Long> lastTick = new ConcurrentHashMap<>();
    private final Map<UUID, Set<Integer>> targetsThisTick = new ConcurrentHashMap<>();

    /** Records this target and returns the distinct-target count within the current window. */
    public int addAndCount(UUID id, long nowMs, int targetEntityId, long windowMs) {
        // A default of 0 makes the first hit start a fresh window.
        long last = lastTick.getOrDefault(id, 0L);
        Set<Integer> targets = targetsThisTick.computeIfAbsent(id, k -> new CopyOnWriteArraySet<>());
        // The gap is measured from the previous hit, not from the window start, so hits under
        // windowMs apart keep accumulating.
        if (nowMs - last > windowMs) targets.clear();
        lastTick.put(id, nowMs);
        // The set ignores repeats, so hitting the same entity again does not raise the count.
        targets.add(targetEntityId);
        return targets.size();
    }

    /**
     * Empties the targets but keeps lastTick.
     */
    public void clearCurrentWindow(UUID id) {
        Set<Integer> targets = targetsThisTick.get(id);
        if (targets != null) targets.clear();
    }

    public void clear(UUID id) { lastTick.remove(id); targetsThisTick.remove(id); }
}
