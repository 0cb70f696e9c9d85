package org.braretec.goatanticheat.check.combat.tpaura;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/**
 * Momentum tracker. Remembers when a player last had a recorded momentum
 * event.
 *
 * <p>{@link #recentMomentum} combines the tracker with a direct
 * {@link Player#isGliding} check, so gliding always counts as momentum.
 */
public final class MomentumTracker {

    private static final long MOMENTUM_GRACE_MS = 1500L;

    private final Map<UUID, Long> lastMomentum = new ConcurrentHashMap<>();

    /** Record that {@code id} just had a registered momentum event. */
    public void recordNow(UUID id, long nowMs) {
        lastMomentum.put(id, nowMs);
    }

    /**
     * Player has had a momentum event recently. Grace window is
     * {@link #MOMENTUM_GRACE_MS} ms. A gliding player always has momentum
     * and gets a fresh timestamp.
     */
    public boolean recentMomentum(Player player, long nowMs) {
        final UUID id = player.getUniqueId();
        if (player.isGliding()) {
            lastMomentum.put(id, nowMs);
            return true;
        }
        Long last = lastMomentum.get(id);
        return last != null && (nowMs - last) < MOMENTUM_GRACE_MS;
    }

    public void clear(UUID id) {
        lastMomentum.remove(id);
    }
}
