package org.braretec.goatanticheat.check.movement.airjump;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerMoveEvent;
import org.braretec.goatanticheat.check.movement.MovementPhysics;

/**
 * Compares observed Y velocity sample-over-sample against {@link MovementPhysics#predictDeltaY}.
 * A sample whose Y change matches a fresh jump impulse to within {@value #JUMP_TOL} while
 * mismatching the predicted arc arms a pending re-jump; if the next contiguous sample
 * (less than {@value #OBS_MAX_GAP_MS}ms later) continues the predicted arc of that impulse
 * without support, the evaluation flags.
 */
public final class ExactJumpArcTracker {
    /**
     * Samples 90ms or more apart are not contiguous, so they neither confirm nor arm a re-jump.
     */
    private static final long OBS_MAX_GAP_MS = 90L;
    private static final double IMPULSE = 0.42;
    private static final double JUMP_TOL = 0.008;

    private final Map<UUID, MovementPhysics.Track> exactTracks = new ConcurrentHashMap<>();
    /** One-frame pending re-jump shape to promote if confirmed on the next
     *  sample ({@code {armNanos}}). */
    private final Map<UUID, double[]> exactPending = new ConcurrentHashMap<>();

    public record Evaluation(boolean shouldFlag, double dy) {}

    /**
     * @param dy the observed per-sample Y delta already computed by the caller.
     */
    public Evaluation evaluate(Player p, UUID id, PlayerMoveEvent e, double dy) {
        // A new track has too few samples to arm anything on its first samples.
        MovementPhysics.Track track = exactTracks.computeIfAbsent(id, k -> new MovementPhysics.Track());
        long at = System.nanoTime();
        double dh = Math.hypot(e.getTo().getX() - e.getFrom().getX(), e.getTo().getZ() - e.getFrom().getZ());
        boolean onGround = p.isOnGround();

        boolean mirror = false, apex = false;
        boolean promotePending = false;
        {
            // A lastNanos of 0 is treated as no earlier sample, so that sample is never
            // contiguous.
            boolean obsContiguous = track.lastNanos != 0 && (at - track.lastNanos) < (OBS_MAX_GAP_MS * 1_000_000L);
            // The pending arm is removed whether or not it confirms, so it lives for exactly one
            // following sample.
            double[] pend = exactPending.remove(id);
            // Confirmation needs this dy to match the predicted delta after a 0.42 impulse, within
            // 0.008.
            if (pend != null && obsContiguous
                    && Math.abs(dy - MovementPhysics.predictDeltaY(IMPULSE)) <= JUMP_TOL) {
                promotePending = true;
            } else if (obsContiguous && track.n >= 2 && track.airStable(onGround)) {
                double predD1 = MovementPhysics.predictDeltaY(track.dy1);
                // dy looks like a fresh 0.42 jump while being more than 0.1 off the arc predicted
                // from the previous delta.
                mirror = Math.abs(dy - IMPULSE) <= JUMP_TOL && Math.abs(dy - predD1) > 0.1;
                apex = Math.hypot(track.h1, track.dy1) >= 0;
                if (mirror && apex && !MovementPhysics.hasSupport(e.getFrom(), 0.1)) {
                    exactPending.put(id, new double[]{at});
                }
            }
        }

        boolean shouldFlag = false;
        if (promotePending) {
            // Support / physics-altering gates only.
            if (!MovementPhysics.hasSupport(e.getTo(), 0.1)
                    && !MovementPhysics.altersPhysics(p, e.getTo())
                    && !MovementPhysics.nearSupportingEntity(p)) {
                shouldFlag = true;
            }
        }
        // Push runs last so the checks above see the track as it stood before this sample.
        track.push(dy, dh, onGround, at);

        return new Evaluation(shouldFlag, dy);
    }

    /** Soft-reset the exact track and drop any pending re-jump. */
    public void softReset(UUID id) {
        // Unlike remove, this keeps the track object and only clears its contents.
        MovementPhysics.Track track = exactTracks.get(id);
        if (track != null) track.clear();
        exactPending.remove(id);
    }

    /** Drop per-player exact-tracker state. */
    public void remove(UUID id) {
        exactTracks.remove(id);
        exactPending.remove(id);
    }
}
