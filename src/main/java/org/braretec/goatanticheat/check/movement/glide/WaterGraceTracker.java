package org.braretec.goatanticheat.check.movement.glide;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/**
 * Grace window that stays active for a short time after the player was
 * last recorded in water.
 */
public final class WaterGraceTracker {
    private static final long LEFT_WATER_EXEMPTION_MS = 2000L;

    private final Map<UUID, Long> lastInWater = new ConcurrentHashMap<>();

    public static boolean isInWater(Player player) {
        return player.isInWater();
    }

    public void markInWater(UUID id, long nowMs) {
        lastInWater.put(id, nowMs);
    }

    public boolean isActive(UUID id, long nowMs) {
        Long at = lastInWater.get(id);
        // Active while less than 2000 ms have passed since the last markInWater. The window runs
        // from leaving water only if marking continues on each tick in water.
        return at != null && (nowMs - at) < LEFT_WATER_EXEMPTION_MS;
    }

    public void remove(UUID id) {
        lastInWater.remove(id);
    }
}
