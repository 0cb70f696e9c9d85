package org.braretec.goatanticheat.check.world.scaffold;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tracks per-player horizontal heading direction so {@link BridgeClassifier}
 * can tell Straight vs Sideways bridging relative to the camera yaw.
 */
public final class HeadingTracker {

    /** What constitutes a "moved" packet for the purposes of updating heading. */
    private static final double MIN_DELTA = 0.03;

    /** id -> [mx, mz, ts]. */
    private final Map<UUID, double[]> wHeading = new ConcurrentHashMap<>();

    /**
     * Updates the heading if the horizontal delta is large enough; otherwise
     * leaves the previous heading untouched so an idle tick between movements
     * does not reset it.
     */
    public void record(UUID id, double dx, double dz, long nowMs) {
        // A small move also leaves the timestamp unchanged, so after 400 ms idle BridgeClassifier
        // treats the heading as stale.
        if (Math.hypot(dx, dz) >= MIN_DELTA) {
            // The order [dx, dz, ts] is what BridgeClassifier reads as heading[0], heading[1] and
            // heading[2].
            wHeading.put(id, new double[]{dx, dz, nowMs});
        }
    }

    public double[] get(UUID id) {
        return wHeading.get(id);
    }

    public void remove(UUID id) {
        wHeading.remove(id);
    }
}
