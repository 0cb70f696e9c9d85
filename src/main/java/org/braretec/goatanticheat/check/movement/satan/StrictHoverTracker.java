/*
 * Flags a player who keeps an almost constant height, with no support within 0.3 under either end
 * of the move, for three consecutive move events. A two-slot array per player holds the run count
 * and the nanoTime of the last call. Calls 90 ms or more apart restart the run at one.
 */
package org.braretec.goatanticheat.check.movement.satan;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.braretec.goatanticheat.check.movement.MovementPhysics;

public final class StrictHoverTracker {

    private final Map<UUID, long[]> strictHover = new ConcurrentHashMap<>();

    public boolean evaluate(UUID id, Location from, Location to, boolean serverLagging) {
        long now = System.nanoTime();
        long[] state = strictHover.computeIfAbsent(id, k -> new long[2]);
        // state[1] is 0 only before the first call, so that call is never consecutive.
        boolean consecutive = state[1] != 0 && now - state[1] < 90_000_000L;
        state[1] = now;
        double dy = to.getY() - from.getY();
        if (Math.abs(dy) <= 0.005 && !MovementPhysics.hasSupport(to, 0.3)
                && !MovementPhysics.hasSupport(from, 0.3) && !serverLagging) {
            state[0] = consecutive ? state[0] + 1 : 1;
        } else state[0] = 0;
        // The count resets when it flags, so a continuing hover flags again after three more
        // qualifying moves.
        if (state[0] >= 3) {
            state[0] = 0;
            return true;
        }
        return false;
    }

    public void remove(UUID id) {
        strictHover.remove(id);
    }
}
