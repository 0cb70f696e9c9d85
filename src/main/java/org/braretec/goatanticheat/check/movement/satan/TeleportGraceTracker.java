/*
 * Stores, per player, the time until which teleport grace lasts. isActive compares the caller's
 * clock against that stored time, so extend and isActive must use the same time unit.
 */
package org.braretec.goatanticheat.check.movement.satan;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class TeleportGraceTracker {

    private final Map<UUID, Long> teleportGraceUntilMs = new ConcurrentHashMap<>();

    public boolean isActive(UUID id, long now) {
        // Unknown players default to 0, so grace is inactive for any positive now.
        return now < teleportGraceUntilMs.getOrDefault(id, 0L);
    }

    public void extend(UUID id, long now, long graceMs) {
        teleportGraceUntilMs.put(id, now + graceMs);
    }

    public void remove(UUID id) {
        teleportGraceUntilMs.remove(id);
    }
}
