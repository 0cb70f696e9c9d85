/*
 * Remembers each player's last attack time in nanoseconds and returns the gap since the previous
 * attack.
 */
package org.braretec.goatanticheat.check.combat.doubleclick;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class AttackTimingTracker {

    private final Map<UUID, Long> lastAttackNanos = new ConcurrentHashMap<>();

    public long recordAndElapsed(UUID id, long nowNanos) {
        Long last = lastAttackNanos.put(id, nowNanos);
        // A first attack returns -1, since no earlier time exists; the new time is stored in both
        // cases.
        return last == null ? -1L : nowNanos - last;
    }

    public void clear(UUID id) {
        lastAttackNanos.remove(id);
    }
}
