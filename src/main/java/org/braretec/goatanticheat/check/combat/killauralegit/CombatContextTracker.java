package org.braretec.goatanticheat.check.combat.killauralegit;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class CombatContextTracker {

    private final Map<UUID, Long> lastCombatTime = new ConcurrentHashMap<>();

    public void record(UUID id, long nowMs) {
        lastCombatTime.put(id, nowMs);
    }

    public boolean inCombatContext(UUID id, long nowMs, long windowMs) {
        Long last = lastCombatTime.get(id);
        // Both times are compared directly, so nowMs and windowMs must share a unit.
        // KillauraLegitGeometry.nowMs() yields milliseconds.
        return last != null && nowMs - last < windowMs;
    }

    public void clear(UUID id) {
        lastCombatTime.remove(id);
    }
}
