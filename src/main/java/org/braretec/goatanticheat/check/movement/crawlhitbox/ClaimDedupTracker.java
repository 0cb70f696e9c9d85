package org.braretec.goatanticheat.check.movement.crawlhitbox;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-player dedup cache for crawl claims, keyed on a 0.1-block position
 * cell and a 250 ms interval.
 */
public final class ClaimDedupTracker {

    private final Map<UUID, double[]> lastScheduled = new ConcurrentHashMap<>();

    /**
     * Returns true if the player moved into a different 0.1-block cell or if
     * at least 250 ms have elapsed since the last scheduled claim.
     */
    public boolean shouldSchedule(UUID id, double x, double y, double z, double nowMs) {
        // Floor of position times ten gives the 0.1-block cell, e.g. x = 3.47 is cell 34 and x =
        // -0.05 is cell -1, not 0.
        double cx = Math.floor(x * 10.0);
        double cy = Math.floor(y * 10.0);
        double cz = Math.floor(z * 10.0);
        double[] last = lastScheduled.get(id);
        if (last == null
                || last[0] != cx || last[1] != cy || last[2] != cz
                || !((nowMs - last[3]) < 250.0)) {
            lastScheduled.put(id, new double[]{cx, cy, cz, nowMs});
            return true;
        }
        return false;
    }

    public void remove(UUID id) {
        lastScheduled.remove(id);
    }
}
