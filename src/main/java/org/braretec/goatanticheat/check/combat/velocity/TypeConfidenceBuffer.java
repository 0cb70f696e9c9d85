package org.braretec.goatanticheat.check.combat.velocity;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-player per-type confidence buffer. Each detection type accumulates
 * {@code confidence} per event; reaching 1.0 emits a single VL and subtracts
 * 1.0 from the buffer (overflow carries forward).
 */
public final class TypeConfidenceBuffer {

    private final Map<UUID, Map<String, Double>> typeBuffers = new ConcurrentHashMap<>();

    /**
     * Add {@code confidence} to the per-type buffer and return {@code true}
     * when the bucket overflowed (i.e. one VL should be emitted).
     */
    public boolean accumulate(UUID id, String type, double confidence) {
        Map<String, Double> bufs = this.typeBuffers.computeIfAbsent(id, k -> new ConcurrentHashMap<>());
        double buf = bufs.getOrDefault(type, 0.0) + confidence;
        if (buf < 1.0) {
            bufs.put(type, buf);
            return false;
        }
        bufs.put(type, buf - 1.0);
        return true;
    }

    public void clear(UUID id) {
        this.typeBuffers.remove(id);
    }
}
