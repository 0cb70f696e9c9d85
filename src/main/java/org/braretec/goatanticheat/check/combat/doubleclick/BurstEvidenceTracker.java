/*
 * Turns a per-attack burst ratio into violation evidence in a per-player VLTracker: ratios at or
 * above minRatio add weighted evidence and may flag, lower ratios decay it.
 */
package org.braretec.goatanticheat.check.combat.doubleclick;

import java.util.UUID;

import org.braretec.goatanticheat.check.VLTracker;

public final class BurstEvidenceTracker {

    private final VLTracker burstVl = new VLTracker();

    public boolean recordAndEvaluate(UUID id, double ratio, double minRatio, double threshold) {
        if (ratio >= minRatio) {
            // confidence scales from 0.5 at minRatio up to 1.0 at ratio 1.0
            double conf = Math.min(1.0, 0.5 + (ratio - minRatio) / (1.0 - minRatio) * 0.5);
            burstVl.addViolation(id, conf, 0, 1, 2);
            return burstVl.checkAndReset(id, threshold);
        }

        // Below minRatio nothing flags, and the stored evidence is decayed with 0.5 instead of
        // being cleared.
        burstVl.decay(id, 0.5);
        return false;
    }

    public void clear(UUID id) {
        burstVl.clear(id);
    }
}
