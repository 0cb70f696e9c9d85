package org.braretec.goatanticheat.check.combat.killaura;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-player×per-type-letter confidence buffer accumulator with leftover-carry semantics: once a
 * buffer reaches 0.45 the gate passes and 0.45 is deducted, carrying the remainder over.
 *
 * <p>{@link Result#buf()} is the accumulated value before any deduction, whether or not the gate
 * passed.
 */
public final class TypeBufferAccumulator {

    private final Map<UUID, Map<String, Double>> typeBuffers = new ConcurrentHashMap<>();

    public record Result(boolean passedGate, double buf) {}

    public Result accumulate(UUID id, String typeLetter, double confidence,
                              double gainMin, double gainMax) {
        Map<String, Double> bufs = typeBuffers.computeIfAbsent(id, k -> new ConcurrentHashMap<>());
        double buf = bufs.getOrDefault(typeLetter, 0.0);
        // Gain is interpolated by confidence clamped to 1. For example, gainMin 0.2, gainMax 0.6
        // and confidence 0.5 give gain 0.4, adding 0.2 to the buffer.
        double gain = gainMin + (gainMax - gainMin) * Math.min(1.0, confidence);
        buf += gain * confidence;
        // Stored before the gate check so sub-threshold gains persist between calls.
        bufs.put(typeLetter, buf);
        if (buf < 0.45) return new Result(false, buf);
        // Only this deduction is floored at zero. For example, a buffer of 0.6 leaves 0.15 for the
        // next call.
        bufs.put(typeLetter, Math.max(0.0, buf - 0.45));
        return new Result(true, buf);
    }

    /** The player's live buffer map; null if the player has no buffer entries yet. */
    public Map<String, Double> snapshot(UUID id) {
        return typeBuffers.get(id);
    }

    public void clear(UUID id) {
        typeBuffers.remove(id);
    }
}
