package org.braretec.goatanticheat.check.combat.killauralegit;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class CombatContextTracker {

    private final Map<UUID, Long> lastCombatTime = new ConcurrentHashMap<>();

    public void record(UUID id, long nowNs) {
        lastCombatTime.put(id, nowNs);
    }

    public boolean inCombatContext(UUID id, long nowNs, long windowMs) {
        Long last = lastCombatTime.get(id);
        // Both times are compared directly, so nowNs and windowMs must share a unit.
        // KillauraLegitGeometry.nowNs() yields milliseconds.
        return last != null && nowNs - last < windowMs;
    }

    public void clear(UUID id) {
        lastCombatTime.remove(id);
    }
}
