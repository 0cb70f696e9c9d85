package org.braretec.goatanticheat.check.movement.fly;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.braretec.goatanticheat.check.movement.MovementPhysics;

/**
 * Free-air vertical physics invariant (gravity+drag prediction, see
 * MovementPhysics) — part of the Fly suite. Compares each airborne move's vertical
 * delta with the prediction from the previous move and flags after
 * {@link #PHYS_STREAK} consecutive mismatches. Suppressed near support, a ceiling,
 * physics-altering surroundings, supporting entities, and while the server lags.
 */
public final class VerticalPhysicsInvariant {

    private static final double PHYS_TOLERANCE = 0.03;
    private static final int PHYS_STREAK = 3;
    /** Minimum 3D displacement of both this and the previous move for an evaluation:
     *  below it, packet jitter dominates the delta. */
    private static final double MIN_TICK_DISP = 0.15;
    /**
     * Moves further apart than this are not consecutive: the streak resets and the
     * move is not judged.
     */
    private static final long CONSECUTIVE_NANOS = 90_000_000L;

    private final Map<UUID, MovementPhysics.Track> physTracks = new ConcurrentHashMap<>();

    /**
     * Advances the per-player physics streak and returns true when it reaches
     * {@link #PHYS_STREAK}.
     */
    public boolean evaluate(Player player, UUID id, Location from, Location to, double dy, boolean serverLagging) {
        MovementPhysics.Track track = physTracks.computeIfAbsent(id, k -> new MovementPhysics.Track());
        long now = System.nanoTime();
        double horizontal = Math.hypot(to.getX() - from.getX(), to.getZ() - from.getZ());
        boolean onGround = player.isOnGround();
        boolean det = false;
        // A lastNanos of 0 means no prior move.
        boolean consecutive = track.lastNanos != 0 && now - track.lastNanos < CONSECUTIVE_NANOS;
        if (!consecutive) track.streak = 0;
        // n >= 2 requires two earlier moves in the track.
        if (consecutive && track.n >= 2 && track.airStable(onGround)
                /* Prior move must move in 3D too, not just this one (see MIN_TICK_DISP). */
                && Math.hypot(horizontal, dy) >= MIN_TICK_DISP
                && Math.hypot(track.h1, track.dy1) >= MIN_TICK_DISP) {
            // The prediction comes only from the previous move's dy. Example: against
            // PHYS_TOLERANCE 0.03, a dy of -0.20 with a prediction of -0.16 mismatches by 0.04.
            double predicted = MovementPhysics.predictDeltaY(track.dy1);
            if (Math.abs(dy - predicted) > PHYS_TOLERANCE) {
                /* Head-bump: a block above the head at the destination cuts the arc
                 * short, so the mismatch is not judged. */
                World world = to.getWorld();
                // The box is 0.7 wide around the destination and spans 1.7 to 2.4 above the higher
                // of the two Ys.
                double top = Math.max(from.getY(), to.getY());
                boolean ceiling = world != null && MovementPhysics.boxHasCollision(world,
                        to.getX() - 0.35, top + 1.7, to.getZ() - 0.35,
                        to.getX() + 0.35, top + 2.4, to.getZ() + 0.35);
                if (ceiling
                        || MovementPhysics.hasSupport(to, 0.1)
                        || MovementPhysics.hasSupport(from, 0.1)
                        || MovementPhysics.altersPhysics(player, to) || MovementPhysics.altersPhysics(player, from)
                        || MovementPhysics.nearSupportingEntity(player) || serverLagging) {
                    // Any exemption clears the whole streak, not just this move's count.
                    track.streak = 0;
                } else if (++track.streak >= PHYS_STREAK) {
                    // The streak is not reset on detection, so each further mismatch keeps
                    // returning true.
                    det = true;
                }
            } else {
                track.streak = 0;
            }
        }
        // Every move is pushed, judged or not, so the next prediction uses this one.
        track.push(dy, horizontal, onGround, now);
        return det;
    }

    /** Drop a player's physics track. */
    public void clear(UUID id) {
        physTracks.remove(id);
    }
}
