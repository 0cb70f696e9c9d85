package org.braretec.goatanticheat.check.combat.tpaura;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Combat-context tracker. A player who recently attacked anyone is
 * "in combat" for {@code COMBAT_CONTEXT_WINDOW_MS}.
 */
public final class CombatContextTracker {

    private static final long COMBAT_CONTEXT_WINDOW_MS = 8000L;

    private final Map<UUID, Long> lastCombatTime = new ConcurrentHashMap<>();

    /** Record that {@code attackerId} just attacked someone. */
    public void recordAttacker(UUID attackerId, long nowMs) {
        lastCombatTime.put(attackerId, nowMs);
    }

    /** True when {@code playerId} attacked anyone inside the last {@link #COMBAT_CONTEXT_WINDOW_MS} ms. */
    public boolean inCombatContext(UUID playerId, long nowMs) {
        Long last = lastCombatTime.get(playerId);
        return last != null && (nowMs - last) < COMBAT_CONTEXT_WINDOW_MS;
    }

    public void clear(UUID id) {
        lastCombatTime.remove(id);
    }
}
