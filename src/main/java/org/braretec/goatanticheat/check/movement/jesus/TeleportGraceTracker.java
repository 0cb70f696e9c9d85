package org.braretec.goatanticheat.check.movement.jesus;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-player post-teleport grace window.
 */
public final class TeleportGraceTracker {

    private final Map<UUID, Long> teleportGraceUntilMs = new ConcurrentHashMap<>();

    /**
     * @return {@code true} if {@code now} is still within a previously
     *         extended grace window for {@code id}
     */
    public boolean isActive(UUID id, long now) {
        // Unknown ids fall back to 0, so they are inactive for any positive now. The end time
        // itself is outside the window.
        return now < teleportGraceUntilMs.getOrDefault(id, 0L);
    }

    /**
     * Set the grace window for {@code id} to end {@code graceMs} after
     * {@code now}.
     */
    public void extend(UUID id, long now, long graceMs) {
        // Put replaces the stored end, so a later call with a shorter graceMs can shorten the
        // window.
        teleportGraceUntilMs.put(id, now + graceMs);
    }

    public void remove(UUID id) {
        teleportGraceUntilMs.remove(id);
    }
}
