package org.braretec.goatanticheat.check;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tracks violation level per player.
 *
 * Per-player storage uses a ConcurrentHashMap so concurrent read-modify-write
 * (potentially from async packet threads and the main tick thread) is safe.
 */
public final class VLTracker {
    /**
     * Global and per-subtype VL are separate counters; adding to one never touches the other.
     */
    private final Map<UUID, Double> vl = new ConcurrentHashMap<>();
    /** Per-subtype VL: each subtype accumulates on its own counter. */
    private final Map<UUID, Map<String, Double>> vlByType = new ConcurrentHashMap<>();

    /** Confidence-weighted per-type accumulation (see {@link #addViolation(UUID, double, double, double, double)}). */
    public double addViolationForType(UUID playerId, String type, double confidence, double confidenceFloor,
                                      double minGain, double maxGain) {
        // Example: floor 0.6, confidence 0.8, gains 1..3 -> margin 0.2, range 0.4, gain 1 + 0.5 *
        // 2 = 2.
        double margin = Math.max(0.0, confidence - confidenceFloor);
        // The 1e-6 floor avoids dividing by zero when confidenceFloor is 1 or more.
        double range = Math.max(1e-6, 1.0 - confidenceFloor);
        double gain = minGain + (margin / range) * (maxGain - minGain);
        // The clamp also caps confidence above 1 at maxGain.
        gain = Math.max(minGain, Math.min(maxGain, gain));
        Map<String, Double> perType = vlByType.computeIfAbsent(playerId, k -> new ConcurrentHashMap<>());
        return perType.merge(type, gain, Double::sum);
    }

    /** Decay one subtype's VL, clamped at 0. */
    public void decayType(UUID playerId, String type, double amount) {
        Map<String, Double> perType = vlByType.get(playerId);
        if (perType == null) return;
        perType.merge(type, 0.0, (a, b) -> Math.max(0.0, a - amount));
    }

    /** Current VL of a single subtype (0 if never flagged). */
    public double getType(UUID playerId, String type) {
        Map<String, Double> perType = vlByType.get(playerId);
        return perType == null ? 0.0 : perType.getOrDefault(type, 0.0);
    }

    /** Atomic per-type check-and-reset (flag fire). */
    public boolean checkAndResetType(UUID playerId, String type, double threshold) {
        // Creates the map and stores 0.0 for the type even when nothing was recorded.
        Map<String, Double> perType = vlByType.computeIfAbsent(playerId, k -> new ConcurrentHashMap<>());
        boolean[] reached = {false};
        perType.compute(type, (key, current) -> {
            double value = current == null ? 0.0 : current;
            // Resets to 0 rather than subtracting the threshold, so the excess is dropped, e.g. 27
            // with threshold 20 becomes 0.
            if (value >= threshold) {
                reached[0] = true;
                return 0.0;
            }
            return value;
        });
        return reached[0];
    }

    public void clearType(UUID playerId) {
        vlByType.remove(playerId);
    }

    public double addViolation(UUID playerId) {
        // Unweighted: always +1.
        return vl.merge(playerId, 1.0, Double::sum);
    }

    /**
     * Confidence-weighted accumulation: the per-event confidence above
     * {@code confidenceFloor} linearly interpolates the gain between
     * {@code minGain} and {@code maxGain}; at or below the floor the gain is
     * {@code minGain}. The gain is clamped to that range.
     */
    public double addViolation(UUID playerId, double confidence, double confidenceFloor,
                               double minGain, double maxGain) {
        double margin = Math.max(0.0, confidence - confidenceFloor);
        double range = Math.max(1e-6, 1.0 - confidenceFloor);
        double gain = minGain + (margin / range) * (maxGain - minGain);
        gain = Math.max(minGain, Math.min(maxGain, gain));
        return vl.merge(playerId, gain, Double::sum);
    }

    /** Decay the global VL. Clamped at 0. */
    public void decay(UUID playerId, double amount) {
        vl.merge(playerId, 0.0, (a, b) -> Math.max(0.0, a - amount));
    }

    public double get(UUID playerId) {
        return vl.getOrDefault(playerId, 0.0);
    }

    /** Reset VL to 0 and return true if it was >= threshold. */
    public boolean checkAndReset(UUID playerId, double threshold) {
        boolean[] reached = {false};
        vl.compute(playerId, (key, current) -> {
            double value = current == null ? 0.0 : current;
            if (value >= threshold) {
                reached[0] = true;
                return 0.0;
            }
            return value;
        });
        return reached[0];
    }

    public void clear(UUID playerId) {
        vl.remove(playerId);
        // Clears both the global and the per-type VL; clearType clears only the latter.
        vlByType.remove(playerId);
    }
}
