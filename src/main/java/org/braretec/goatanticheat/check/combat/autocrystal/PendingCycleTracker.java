package org.braretec.goatanticheat.check.combat.autocrystal;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-player map of the latest unfinalized autocrystal cycle.
 */
public final class PendingCycleTracker {
    /**
     * One cycle per player; put replaces any earlier one.
     */
    private final Map<UUID, PendingCycle> pendingCycle = new ConcurrentHashMap<>();

    public void put(UUID id, PendingCycle cycle) {
        pendingCycle.put(id, cycle);
    }

    public PendingCycle get(UUID id) {
        return pendingCycle.get(id);
    }

    public void remove(UUID id) {
        pendingCycle.remove(id);
    }

    /** True when {@code cycle} is still the latest cycle for {@code id}. */
    public boolean isCurrent(UUID id, PendingCycle cycle) {
        // Identity, not equality: a replaced cycle counts as stale even if its values match the
        // new one.
        return pendingCycle.get(id) == cycle;
    }

    public void clear(UUID id) {
        pendingCycle.remove(id);
    }
}
