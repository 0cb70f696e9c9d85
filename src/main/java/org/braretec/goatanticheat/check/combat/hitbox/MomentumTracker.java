/*
 * Tracks when a player last had momentum and treats it as recent for 1500 ms. Gliding always
 * counts and refreshes the timestamp on each query.
 */
package org.braretec.goatanticheat.check.combat.hitbox;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

public final class MomentumTracker {

    private static final long MOMENTUM_GRACE_MS = 1500;

    private final Map<UUID, Long> lastMomentum = new ConcurrentHashMap<>();

    public void recordNow(UUID id, long nowMs) {
        lastMomentum.put(id, nowMs);
    }

    public boolean recentMomentum(Player player, long nowMs) {
        if (player.isGliding()) {
            lastMomentum.put(player.getUniqueId(), nowMs);
            return true;
        }
        Long last = lastMomentum.get(player.getUniqueId());
        // For a value recorded at 10000 ms, queries before 11500 return true, and from 11500 on
        // they return false.
        return last != null && nowMs - last < MOMENTUM_GRACE_MS;
    }

    public void clear(UUID id) {
        lastMomentum.remove(id);
    }
}
