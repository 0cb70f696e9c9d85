/*
 * Remembers per player when a screen was last opened and answers whether that was less than a
 * grace period ago; clear forgets it.
 */
package org.braretec.goatanticheat.check.combat.inventoryattack;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class ScreenOpenTracker {
    private final Map<UUID, Long> lastOpenedAtMs = new ConcurrentHashMap<>();

    public void recordOpened(UUID id, long nowMs) {
        lastOpenedAtMs.put(id, nowMs);
    }

    public boolean recentlyOpened(UUID id, long nowMs, long graceMs) {
        Long openedAt = lastOpenedAtMs.get(id);
        // The bound is strict, so an age equal to graceMs is not recent; a negative age is recent
        // whenever graceMs is positive.
        return openedAt != null && (nowMs - openedAt) < graceMs;
    }

    public void clear(UUID id) { lastOpenedAtMs.remove(id); }
}
