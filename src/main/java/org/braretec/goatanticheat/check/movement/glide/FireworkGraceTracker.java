package org.braretec.goatanticheat.check.movement.glide;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-player firework-use grace window: active for a short time after the
 * last recorded firework use.
 */
public final class FireworkGraceTracker {
    private static final long FIREWORK_EXEMPTION_MS = 3000L;

    private final Map<UUID, Long> lastFireworkUse = new ConcurrentHashMap<>();

    public void markUsed(UUID id, long nowMs) {
        lastFireworkUse.put(id, nowMs);
    }

    public boolean isActive(UUID id, long nowMs) {
        Long at = lastFireworkUse.get(id);
        // The window is end-exclusive: a use at 1000 is active through 3999 and inactive at 4000.
        // A player with no recorded use is never active.
        return at != null && (nowMs - at) < FIREWORK_EXEMPTION_MS;
    }

    public void remove(UUID id) {
        lastFireworkUse.remove(id);
    }
}
