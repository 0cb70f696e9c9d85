/*
 * Detects vertical oscillation: moves whose height change is 0.03 in size (within 0.004), arriving
 * less than 90 ms apart, including both an upward and a downward step. Per-player state is a
 * four-slot array: the run count, the nanoTime of the last call, and the up-seen and down-seen
 * flags. Support within 0.1, physics-altering blocks or a nearby supporting entity end the run. A
 * flag needs WOBBLE_EVENTS matches, both directions and no server lag, and then all counters
 * reset.
 */
package org.braretec.goatanticheat.check.movement.satan;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.braretec.goatanticheat.check.movement.MovementPhysics;

public final class WobbleTracker {

    private static final double WOBBLE_DY = 0.03;
    private static final double WOBBLE_TOL = 0.004;
    public static final int WOBBLE_EVENTS = 8;

    private final Map<UUID, double[]> wobble = new ConcurrentHashMap<>();

    public record Result(boolean shouldFlag, double dy) {}

    public Result evaluate(Player player, UUID id, Location from, Location to, boolean serverLagging) {
        long now = System.nanoTime();
        double[] state = wobble.computeIfAbsent(id, k -> new double[4]);
        boolean consecutive = state[1] != 0 && now - (long) state[1] < 90_000_000L;
        state[1] = now;
        double dy = to.getY() - from.getY();
        // For example, dy = -0.033 matches because the difference from 0.03 is 0.003, while dy =
        // 0.035 does not.
        boolean match = Math.abs(Math.abs(dy) - WOBBLE_DY) <= WOBBLE_TOL;
        if (match && consecutive) {
            if (MovementPhysics.hasSupport(to, 0.1) || MovementPhysics.hasSupport(from, 0.1)
                    || MovementPhysics.altersPhysics(player, to) || MovementPhysics.nearSupportingEntity(player)) {
                state[0] = 0;
                return new Result(false, dy);
            }
            state[0] += 1;
            if (dy > 0) state[2] = 1;
            else state[3] = 1;
            if (state[0] >= WOBBLE_EVENTS && state[2] > 0 && state[3] > 0 && !serverLagging) {
                state[0] = 0;
                state[2] = 0;
                state[3] = 0;
                return new Result(true, dy);
            }
            return new Result(false, dy);
        }
        // A match that is not consecutive starts a new run of one and records its direction. A
        // non-match clears the count and both direction flags.
        state[0] = match ? 1 : 0;
        state[2] = match && dy > 0 ? 1 : 0;
        state[3] = match && dy < 0 ? 1 : 0;
        return new Result(false, dy);
    }

    public void clear(UUID id) {
        wobble.remove(id);
    }
}
