package org.braretec.goatanticheat.check.world.invmove;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class MoveClickCooldownTracker {
    private final Map<UUID, Long> lastMoveClickFlag = new ConcurrentHashMap<>();

    /** Claims the flag slot; false if one was already claimed within the cooldown. */
    public boolean tryClaim(UUID id, long now, long cooldownMs) {
        Long prev = lastMoveClickFlag.get(id);
        if (prev != null && (now - prev) < cooldownMs) return false;
        lastMoveClickFlag.put(id, now);
        return true;
    }

    public void remove(UUID id) { lastMoveClickFlag.remove(id); }
}
