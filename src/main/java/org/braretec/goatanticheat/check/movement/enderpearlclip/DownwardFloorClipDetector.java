package org.braretec.goatanticheat.check.movement.enderpearlclip;

import org.bukkit.Location;

/**
 * Downward-clip / floor-clip pattern detection: a supported pearl launch
 * looking steeply down, followed within the window by an arrival with at
 * most one block of horizontal displacement and a drop of at least 0.5 blocks.
 */
public final class DownwardFloorClipDetector {

    private DownwardFloorClipDetector() {
    }

    public record Evaluation(boolean matched, double drop, double horiz) {
    }

    private static final Evaluation NOT_MATCHED = new Evaluation(false, 0.0, 0.0);

    /**
     * Matches the downward-clip pattern. State is not mutated - the caller
     * removes the launch record separately.
     */
    public static Evaluation evaluate(LaunchTracker.LaunchInfo launch, double nowMs, long windowMs,
            float downPitch, Location from, Location to) {
        if (launch == null) {
            return NOT_MATCHED;
        }
        // A launch exactly windowMs old still matches.
        if (nowMs - launch.ms() > windowMs) {
            return NOT_MATCHED;
        }
        // The launch pitch must be at least downPitch, and a larger pitch looks further down.
        if (launch.pitch() < downPitch) {
            return NOT_MATCHED;
        }
        if (!launch.supported()) {
            return NOT_MATCHED;
        }

        double horiz = Math.hypot(to.getX() - from.getX(), to.getZ() - from.getZ());
        double drop = from.getY() - to.getY();
        // Negated comparisons make a NaN distance or drop fail; different worlds never match.
        if (from.getWorld() != to.getWorld() || !(horiz <= 1.0) || !(drop >= 0.5)) {
            return NOT_MATCHED;
        }

        return new Evaluation(true, drop, horiz);
    }
}
