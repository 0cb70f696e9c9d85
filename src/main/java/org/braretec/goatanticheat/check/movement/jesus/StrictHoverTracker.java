package org.braretec.goatanticheat.check.movement.jesus;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.braretec.goatanticheat.check.movement.MovementPhysics;

/**
 * Dedicated detector for hover cheats: flags when the vertical delta stays
 * within {@link #STRICT_HOVER_DY_THRESHOLD} for
 * {@link #STRICT_HOVER_FLAG_STREAK} consecutive moves with no block support
 * near either end of the move. Moves further apart than
 * {@link #STRICT_HOVER_MAX_GAP_NS} restart the streak.
 */
public final class StrictHoverTracker {

    private static final double STRICT_HOVER_DY_THRESHOLD = 0.005;
    private static final double STRICT_HOVER_PROXIMITY = 0.3;
    private static final long   STRICT_HOVER_FLAG_STREAK = 3;
    private static final long   STRICT_HOVER_MAX_GAP_NS = 90_000_000L;

    private final Map<UUID, long[]> strictHover = new ConcurrentHashMap<>();

    /**
     * @param id     player
     * @param from   from location
     * @param to     to location
     * @param serverLagging whether the server is lagging
     * @return true when the streak reaches {@link #STRICT_HOVER_FLAG_STREAK}
     *         (the streak is reset at that point)
     */
    public boolean evaluate(UUID id, Location from, Location to, boolean serverLagging) {
        long now = System.nanoTime();
        // st[0] = streak length, st[1] = time of the previous move
        long[] st = strictHover.computeIfAbsent(id, k -> new long[2]);
        // st[1] == 0 means no earlier move. A gap of 90 ms or more breaks the chain.
        boolean consecutive = st[1] != 0 && now - st[1] < STRICT_HOVER_MAX_GAP_NS;
        // The time is stored for every move, qualifying or not, so gaps are measured from the last
        // move of any kind.
        st[1] = now;

        double dy = to.getY() - from.getY();
        if (Math.abs(dy) <= STRICT_HOVER_DY_THRESHOLD
                && !MovementPhysics.hasSupport(to, STRICT_HOVER_PROXIMITY)
                && !MovementPhysics.hasSupport(from, STRICT_HOVER_PROXIMITY)
                && !serverLagging) {
            // A qualifying move after a broken chain restarts the streak at 1, not 0.
            st[0] = consecutive ? st[0] + 1 : 1;
        } else {
            // Any climb, drop, support or lag resets the streak.
            st[0] = 0;
        }

        if (st[0] >= STRICT_HOVER_FLAG_STREAK) {
            // Resetting after a flag means another flag needs three more qualifying moves.
            st[0] = 0;
            return true;
        }
        return false;
    }

    public void remove(UUID id) {
        strictHover.remove(id);
    }
}
