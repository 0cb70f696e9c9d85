package org.braretec.goatanticheat.check.world.airplace;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class TypeConfidenceTracker {

    /**
     * One buffer per player and type name; buffers never decay, and only remove clears them.
     */
    private final Map<UUID, Map<String, Double>> typeBuffers = new ConcurrentHashMap<>();

    /**
     * Adds confidence to the named buffer and returns true (flagging) when the buffer reaches 0.5.
     * The buffer is reduced by 0.5 post-flag.
     *
     * @param id         player UUID
     * @param typeLetter name of the per-type buffer
     * @param confidence weight of this observation; capped at 1 when scaling the gain
     * @param gainMin    minimum fill rate; lower means slower to trigger
     * @param gainMax    maximum fill rate; higher means faster to trigger
     */
    public boolean accumulate(UUID id, String typeLetter, double confidence, double gainMin, double gainMax) {
        Map<String, Double> bufs = typeBuffers.computeIfAbsent(id, k -> new ConcurrentHashMap<>());
        double buf = bufs.getOrDefault(typeLetter, 0.0);
        // Confidence is clamped only when choosing the gain, not in the product, so values above 1
        // add more than gainMax. With gainMin 0.25, gainMax 0.75 and confidence 0.5, gain is 0.5
        // and each call adds 0.25, so the second call flags.
        double gain = gainMin + (gainMax - gainMin) * Math.min(1.0, confidence);
        buf += gain * confidence;
        bufs.put(typeLetter, buf);
        if (buf >= 0.5) {
            // The excess over 0.5 carries over, so one large observation can leave the buffer
            // close to the next flag.
            bufs.put(typeLetter, Math.max(0.0, buf - 0.5));
            return true;
        }
        return false;
    }

    public void remove(UUID id) {
        typeBuffers.remove(id);
    }
}
