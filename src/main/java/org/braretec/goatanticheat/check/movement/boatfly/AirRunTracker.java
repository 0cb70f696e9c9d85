package org.braretec.goatanticheat.check.movement.boatfly;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Open-air run tracker for boat-fly. A contiguous airborne run gets tracked from its
 * first airborne sample: the run fails if the player climbs 2.5 blocks or more above
 * the run's lowest point, OR if after 1.2s the net vertical displacement is still
 * above -1.5 blocks.
 */
public final class AirRunTracker {
    private static final long BOAT_WINDOW_NANOS = 1_200_000_000L;
    /** An airborne run older than this since its last airborne frame is treated as fresh. */
    private static final long BOAT_MAX_GAP_NANOS = 250_000_000L;
    private static final double BOAT_CLIMB_BLOCKS = 2.5;
    private static final double BOAT_MIN_NET = -1.5; // 1.2s of vanilla free-fall falls >= ~4 blocks

    private static final class AirRun {
        long startNanos;
        long lastNanos;
        double startY;
        double lowestY;
    }
    private final Map<UUID, AirRun> airRuns = new ConcurrentHashMap<>();

    public record Evaluation(boolean started, double climbed, double net, long elapsedMs, String reason) {}

    /** Result for the first sample of a new run. */
    private static final Evaluation STARTED = new Evaluation(true, 0, 0, 0, null);

    /**
     * Evaluates one airborne sample. Continues the existing run when the gap since the
     * last airborne frame is small, otherwise starts a fresh one. A run that produced a
     * reason, or that reached the window length, is dropped.
     */
    public Evaluation evaluate(UUID id, double playerY, long nowNanos) {
        AirRun run = airRuns.get(id);
        // A gap over 250ms starts a new run; the sample that starts a run is never judged.
        if (run == null || nowNanos - run.lastNanos > BOAT_MAX_GAP_NANOS) {
            run = new AirRun();
            run.startNanos = nowNanos;
            run.lastNanos = nowNanos;
            run.startY = playerY;
            run.lowestY = playerY;
            airRuns.put(id, run);
            return STARTED;
        }
        run.lastNanos = nowNanos;
        // lowestY is updated first, so climbed is never negative.
        run.lowestY = Math.min(run.lowestY, playerY);
        // Example: start 70, dip to 68, now 70.6 gives climbed 2.6, which fails even though net is
        // only +0.6.
        double climbed = playerY - run.lowestY;
        double net = playerY - run.startY;
        long elapsed = nowNanos - run.startNanos;

        String reason = null;
        if (climbed >= BOAT_CLIMB_BLOCKS) {
            reason = String.format("boat climbed %.2f blocks in open air (no water/ground below)", climbed);
        } else if (elapsed >= BOAT_WINDOW_NANOS && net > BOAT_MIN_NET) {
            reason = String.format("boat hovering in open air: net=%.2f over %dms (vanilla fall >= ~4)", net, elapsed / 1_000_000L);
        }
        // A run ends at the window length whether or not it failed, so each run gets one hover
        // verdict and the next sample starts fresh.
        if (reason != null) {
            airRuns.remove(id);
        } else if (elapsed >= BOAT_WINDOW_NANOS) {
            airRuns.remove(id);
        }
        return new Evaluation(false, climbed, net, elapsed / 1_000_000L, reason);
    }

    /** Drop per-player run state. */
    public void remove(UUID id) {
        airRuns.remove(id);
    }
}
