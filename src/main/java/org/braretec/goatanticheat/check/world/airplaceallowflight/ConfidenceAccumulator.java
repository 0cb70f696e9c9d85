/*
 * Keeps one weighted running score per player and signals once the score reaches a caller-supplied
 * threshold.
 */
package org.braretec.goatanticheat.check.world.airplaceallowflight;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class ConfidenceAccumulator {

    private final Map<UUID, Double> buf = new ConcurrentHashMap<>();

    public boolean accumulate(UUID id, double gain, double confidence, double threshold) {
        double b = buf.getOrDefault(id, 0.0) + gain * confidence;
        // The excess carries over: a score of 0.4 plus 0.3 against a threshold of 0.5 flags and
        // keeps 0.2.
        if (b >= threshold) {
            buf.put(id, Math.max(0.0, b - threshold));
            return true;
        }
        buf.put(id, b);
        return false;
    }

    public void remove(UUID id) {
        buf.remove(id);
    }
}
