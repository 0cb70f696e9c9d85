package org.braretec.goatanticheat.check.combat.attackwhileusing;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tracks when each player's current right-click use started, so the time the
 * item has been held can be read back. Entries are removed via {@link #remove}.
 */
public final class UseStartTracker {

    private final Map<UUID, Long> useStartedAt = new ConcurrentHashMap<>();

    public void recordStart(UUID id, long nowMs) {
        useStartedAt.put(id, nowMs);
    }

    public void recordFirstSeenIfAbsent(UUID id, long nowMs) {
        // Unlike recordStart, this keeps an existing start time and never overwrites it.
        useStartedAt.putIfAbsent(id, nowMs);
    }

    /** Milliseconds the current use has been held, 0 if nothing recorded. */
    public long heldMs(UUID id, long nowMs) {
        Long startedAt = useStartedAt.get(id);
        // The result is negative if nowMs comes before the stored start.
        return startedAt == null ? 0L : nowMs - startedAt;
    }

    public void remove(UUID id) {
        useStartedAt.remove(id);
    }

}
