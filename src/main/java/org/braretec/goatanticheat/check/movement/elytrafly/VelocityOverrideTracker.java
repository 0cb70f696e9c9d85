/*
 * Keeps per-player FlightTrack state across moves: the time of the last move, the speeds of the
 * two previous moves, and two run counters. evaluate measures the 3D distance from `from` to `to`
 * and shifts the speed history. It resets both runs when moves are not consecutive. Otherwise it
 * extends or resets each run, then reports an override with a text reason when either pattern
 * holds while the server is not lagging.
 */
package org.braretec.goatanticheat.check.movement.elytrafly;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.braretec.goatanticheat.check.movement.MovementPhysics;

/**
 * Detects two gliding patterns: a sustained level or climbing glide without
 * speed loss, and a dead stop from high speed without any collision.
 */
public final class VelocityOverrideTracker {

    private static final int LEVEL_RUN_NEEDED = 8;

    /**
     * levelRun counts consecutive moves that keep speed on a level or climbing path. stopRun
     * counts moves that match the sudden-stop pattern.
     */
    private static final class FlightTrack {
        long lastNanos;
        double s1;     // speed last tick
        double s2;     // speed two ticks ago
        int levelRun;
        int stopRun;
    }

    private final Map<UUID, FlightTrack> flightTracks = new ConcurrentHashMap<>();

    public record Evaluation(boolean override, String reason) {
    }

    private static final Evaluation NO_OVERRIDE = new Evaluation(false, null);

    public Evaluation evaluate(Player player, UUID id, Location from, Location to, boolean serverLagging) {
        FlightTrack t = flightTracks.computeIfAbsent(id, k -> new FlightTrack());

        long now = System.nanoTime();
        double dx = to.getX() - from.getX();
        double dy = to.getY() - from.getY();
        double dz = to.getZ() - from.getZ();
        double sp = Math.sqrt(dx * dx + dy * dy + dz * dz);

        // Moves more than 90 ms apart break the run
        boolean consecutive = t.lastNanos != 0L && (now - t.lastNanos) < 90_000_000L;
        // These are read before the shift, so prev and prev2 are the speeds of the two earlier
        // moves and sp is the speed of this one.
        double prev = t.s1;
        double prev2 = t.s2;
        t.lastNanos = now;
        t.s2 = t.s1;
        t.s1 = sp;

        // The history is already shifted on a gap, so the next move still compares against this
        // one.
        if (!consecutive) {
            t.levelRun = 0;
            t.stopRun = 0;
            return NO_OVERRIDE;
        }

        float pitch = to.getPitch();
        // The speed must stay within 0.3% of the last move. For example, with prev = 0.50, sp must
        // be at least 0.4985. The move may sink no more than 0.04, and the pitch must be between
        // -25 and 10.
        if (sp >= 0.30 && prev >= 0.30 && dy >= -0.04 && sp >= prev * 0.997
                && pitch >= -25 && pitch <= 10) {
            t.levelRun++;
        } else {
            t.levelRun = 0;
        }

        // For example, with prev2 = 1.2, both prev and sp must be at most 0.30.
        if (prev2 >= 1.0 && prev <= 0.25 * prev2 && sp <= 0.25 * prev2) {
            t.stopRun++;
        } else {
            t.stopRun = 0;
        }

        String reason = null;

        // The level pattern takes priority over the stop pattern. It also needs the player to be
        // at least 1.5 blocks above the nearest surface.
        if (t.levelRun >= LEVEL_RUN_NEEDED && SurfaceHeightDetector.heightAboveSurface(to) >= 1.5
                && !serverLagging) {
            reason = String.format(
                    "level/climbing glide with constant speed %.2f, dy=%.3f (vanilla elytra always sinks >= 0.07/tick)",
                    sp, dy);
        } else if (t.stopRun >= 1 && !serverLagging
                && !MovementPhysics.againstSolidWall(to)
                && !MovementPhysics.againstSolidWall(from)
                && !MovementPhysics.hasSupport(to, 0.60)
                && !MovementPhysics.altersPhysics(player, to)) {
            reason = String.format(
                    "dead stop while gliding: speed %.2f -> %.2f -> %.2f without collision",
                    prev2, prev, sp);
        }

        if (reason == null) return NO_OVERRIDE;

        // Both runs restart after a report, so another level report needs a fresh run of 8 moves.
        t.levelRun = 0;
        t.stopRun = 0;
        return new Evaluation(true, reason);
    }

    public void remove(UUID id) {
        flightTracks.remove(id);
    }
}
