/*
 * Remembers when a player began using an item until the start is consumed or cleared. consumeStart
 * returns null when no start is stored.
 */
package org.braretec.goatanticheat.check.combat.fastuse;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class UseStartTracker {

    private final Map<UUID, Long> useStart = new ConcurrentHashMap<>();

    public void recordStartIfAbsent(UUID id, long nowMs) {
        useStart.putIfAbsent(id, nowMs);   // first start wins; duplicates ignored
    }

    public Long consumeStart(UUID id) {
        return useStart.remove(id);
    }

    public void clear(UUID id) {
        useStart.remove(id);
    }
}
