package org.braretec.goatanticheat.check.movement.safewalk;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stateful helper: records the horizontal vector of each player's last movement.
 */
public final class LastMoveTracker {

    private final Map<UUID, double[]> lastMove = new ConcurrentHashMap<>();

    /** Records the last horizontal movement (dx, dz). */
    public void record(final UUID id, final double dx, final double dz) {
        // A fresh array replaces the previous vector each time; no history is kept.
        lastMove.put(id, new double[]{dx, dz});
    }

    public double[] get(final UUID id) {
        // Returns null before the first record and after remove. Index 0 is dx and index 1 is dz.
        return lastMove.get(id);
    }

    public void remove(final UUID id) {
        lastMove.remove(id);
    }
}
