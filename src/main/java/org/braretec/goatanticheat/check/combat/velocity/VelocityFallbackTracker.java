package org.braretec.goatanticheat.check.combat.velocity;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.event.player.PlayerVelocityEvent;
import org.bukkit.util.Vector;

/**
 * Per-player most-recent {@link PlayerVelocityEvent} cache, stored as
 * {@code [x,y,z,tMs]} and used as a fallback velocity source.
 */
public final class VelocityFallbackTracker {

    private final Map<UUID, double[]> lastVelocityEvent = new ConcurrentHashMap<>();

    /** Stash a velocity event as the latest fallback for its player. */
    public void record(PlayerVelocityEvent event) {
        Vector v = event.getVelocity();
        this.lastVelocityEvent.put(event.getPlayer().getUniqueId(),
                new double[]{v.getX(), v.getY(), v.getZ(), System.currentTimeMillis()});
    }

    /**
     * Most-recent fallback if it landed within {@code withinMs}; null otherwise.
     */
    public Fallback recentOrNull(UUID id, long withinMs) {
        double[] lv = this.lastVelocityEvent.get(id);
        if (lv == null) return null;
        if ((System.currentTimeMillis() - (long) lv[3]) > withinMs) return null;
        return new Fallback(lv[0], lv[1], lv[2]);
    }

    public void clear(UUID id) {
        this.lastVelocityEvent.remove(id);
    }

    /** A cached velocity snapshot. */
    public record Fallback(double x, double y, double z) {}
}
