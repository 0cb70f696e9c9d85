package org.braretec.goatanticheat.check.movement.nofall;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maintains three parallel per-player maps:
 * <ul>
 *   <li>{@link #trackedFallDistance} — accumulated downward drop since
 *       the last reset, consumed by {@link #takeDistance}.</li>
 *   <li>{@link #lastY} — vertical sample per tick to compute the per-tick
 *       dY.</li>
 *   <li>{@link #wasOnGround} — whether the player was grounded on the
 *       previous tick.</li>
 * </ul>
 */
public final class FallDistanceTracker {

    private final Map<UUID, Double> trackedFallDistance = new ConcurrentHashMap<>();
    private final Map<UUID, Double> lastY = new ConcurrentHashMap<>();
    private final Map<UUID, Boolean> wasOnGround = new ConcurrentHashMap<>();

    /**
     * Swap the previous Y sample with {@code toY}, returning the previous
     * value (or {@code toY} if no previous sample existed).
     */
    public double swapLastY(UUID id, double toY) {
        Double prev = lastY.put(id, toY);
        // The first sample returns toY itself, so the first computed delta is 0 rather than a jump
        // from nothing.
        return prev != null ? prev : toY;
    }

    public void setLastY(UUID id, double y) {
        lastY.put(id, y);
    }

    /**
     * Swap the tracked "was on ground" flag. Returns the previous value
     * (defaulting to {@code true} for a player not seen before).
     */
    public boolean getAndSetOnGround(UUID id, boolean onGround) {
        // A player not seen before counts as previously grounded, so the first tick never reads as
        // a fresh takeoff.
        boolean was = wasOnGround.getOrDefault(id, true);
        wasOnGround.put(id, onGround);
        return was;
    }

    /**
     * Accumulate a downward drop; reset the counter on upward motion of
     * more than 0.05.
     */
    public void accumulate(UUID id, double deltaY) {
        if (deltaY < 0) {
            // Drops add up. For example, -0.5 then -0.7 gives 1.2.
            trackedFallDistance.merge(id, -deltaY, Double::sum);
        } else if (deltaY > 0.05) {
            // moving up resets the tracked distance
            trackedFallDistance.put(id, 0.0);
        }
    }

    public double takeDistance(UUID id) {
        // Taking clears the entry, so each distance is consumed once. A missing entry yields 0.0.
        double d = trackedFallDistance.getOrDefault(id, 0.0);
        trackedFallDistance.remove(id);
        return d;
    }

    /**
     * Drop just the tracked-fall-distance entry (keeps lastY + wasOnGround).
     */
    public void resetFallOnly(UUID id) {
        trackedFallDistance.remove(id);
    }

    /**
     * Drop all per-player state (fall distance + last Y + wasOnGround).
     */
    public void remove(UUID id) {
        trackedFallDistance.remove(id);
        lastY.remove(id);
        wasOnGround.remove(id);
    }
}
