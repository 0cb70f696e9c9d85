/*
 * Stores, per player, when a bow draw began and when the bow was last used. A draw start is kept
 * until it is consumed or goes stale.
 */
package org.braretec.goatanticheat.check.combat.fastbow;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class DrawStateTracker {

    private final Map<UUID, Long> drawStart = new ConcurrentHashMap<>();
    private final Map<UUID, Long> lastBowInteract = new ConcurrentHashMap<>();

    public void recordInteract(UUID id, long now) {
        lastBowInteract.put(id, now);
    }

    public Long lastInteract(UUID id) {
        return lastBowInteract.get(id);
    }

    public void recordDrawStartIfStaleOrAbsent(UUID id, long now, long expiryMs) {
        Long existing = drawStart.get(id);
        // With a start at 1000 and an expiry of 3000, an event at 2500 keeps 1000, while one at
        // 4500 replaces it.
        if (existing == null || now - existing > expiryMs) {
            drawStart.put(id, now);
        }
    }

    public Long consumeDrawStart(UUID id) {
        return drawStart.remove(id);
    }

    public void clear(UUID id) {
        drawStart.remove(id);
        lastBowInteract.remove(id);
    }
}
