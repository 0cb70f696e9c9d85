/*
 * Flags a player whose height barely changes, from -0.001 to +0.02 per move, while nothing within
 * 0.05 supports either end, for six consecutive move events. A two-slot array per player holds the
 * run count and the nanoTime of the last call. Calls 90 ms or more apart restart the run at one.
 */
package org.braretec.goatanticheat.check.movement.snowwalking;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.braretec.goatanticheat.check.movement.MovementPhysics;

public final class InsideSinkDetector {

    private final Map<UUID, long[]> insideStill = new ConcurrentHashMap<>();

    public boolean insideNotSinking(Location from, Location to, UUID id) {
        long now = System.nanoTime();
        long[] state = insideStill.computeIfAbsent(id, k -> new long[2]);
        boolean consecutive = state[1] != 0 && now - state[1] < 90_000_000L;
        state[1] = now;
        double dy = to.getY() - from.getY();
        if (dy >= -0.001 && dy <= 0.02 && !MovementPhysics.hasSupport(to, 0.05)
                && !MovementPhysics.hasSupport(from, 0.05)) {
            state[0] = consecutive ? state[0] + 1 : 1;
        } else state[0] = 0;
        // The count resets after a flag, so a sustained state reports on every sixth qualifying
        // move.
        if (state[0] >= 6) {
            state[0] = 0;
            return true;
        }
        return false;
    }

    public void remove(UUID id) {
        insideStill.remove(id);
    }
}
