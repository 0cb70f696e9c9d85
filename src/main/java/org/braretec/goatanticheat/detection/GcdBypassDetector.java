package org.braretec.goatanticheat.detection;

/*
 * Detects aim rotation that is snapped to a coarse uniform grid: the
 * rotation deltas then sit close to integer multiples of one candidate unit.
 * For each candidate unit the mean distance of the deltas to their nearest
 * multiple is measured relative to the unit; the best (lowest) ratio is
 * scored against a suspicious band.
 */
public final class GcdBypassDetector {

    /*
     * Angle step of a 256-step full turn (360/256 = 1.40625 degrees).
     * Candidate units close to its first multiples are skipped.
     */
    private static final double NETWORK_YAW_QUANTIZATION_DEGREES = 360.0 / 256.0;

    /*
     * Relative margin around each multiple of the quantization step within
     * which a candidate unit is skipped.
     */
    private static final double NETWORK_FLOOR_EXCLUSION_FRACTION = 0.15;

    /* Candidate per-tick unit sweep, in degrees. */
    private static final double MIN_CANDIDATE_UNIT_DEG = 0.15;
    /**
     * With a 0.02 step the sweep tries about 143 candidate units, starting at 0.15.
     */
    private static final double MAX_CANDIDATE_UNIT_DEG = 3.0;
    private static final double CANDIDATE_STEP_DEG = 0.02;

    /* Minimum number of significant deltas before a score is computed. */
    private static final int MIN_SAMPLES = 15;

    /*
     * Band of "mean residual / winning unit" ratios treated as suspicious;
     * the score peaks at the band's center.
     */
    private static final double SUSPICIOUS_RATIO_MIN = 0.06;
    /**
     * For deltas with no grid, residuals spread evenly up to half a unit, so the mean lands near
     * unit/4 and the ratio near 0.25, above this band.
     */
    private static final double SUSPICIOUS_RATIO_MAX = 0.16;

    private GcdBypassDetector() {
    }

    /*
     * True if a candidate unit sits too close to one of the first three
     * multiples of the quantization step to be trustworthy.
     */
    private static boolean isNearNetworkFloor(double unit) {
        for (int k = 1; k <= 3; k++) {
            double base = NETWORK_YAW_QUANTIZATION_DEGREES * k;

            // For k = 1 this skips units from about 1.195 to 1.617. For k = 2 it skips from about
            // 2.39 upward.
            if (Math.abs(unit - base) / base < NETWORK_FLOOR_EXCLUSION_FRACTION) return true;
        }

        return false;
    }

    /*
     * Returns 0.0-1.0: zero when there are too few significant deltas or the
     * best ratio lies outside the suspicious band, otherwise rising linearly
     * from the band's edges to 1.0 at its center. Deltas below 0.001 degrees
     * are ignored.
     */
    public static double detect(double[] deltas) {
        int count = 0;

        for (double delta : deltas) {
            // This 0.001 cutoff must match the one in the residual loop. Otherwise the mean
            // divides by a count that differs from the number of summed terms.
            if (Math.abs(delta) >= 0.001) count++;
        }

        if (count < MIN_SAMPLES) return 0.0;

        double bestRatio = Double.MAX_VALUE;

        for (double unit = MIN_CANDIDATE_UNIT_DEG; unit <= MAX_CANDIDATE_UNIT_DEG; unit += CANDIDATE_STEP_DEG) {
            if (isNearNetworkFloor(unit)) continue;

            double sumResidual = 0.0;

            for (double delta : deltas) {
                double abs = Math.abs(delta);

                if (abs < 0.001) continue;

                // The residual per delta is at most unit/2, so the ratio per candidate stays
                // within 0 to 0.5.
                double nearestMultiple = Math.round(abs / unit) * unit;
                sumResidual += Math.abs(abs - nearestMultiple);
            }

            double meanResidual = sumResidual / count;
            double ratio = meanResidual / unit;

            if (ratio < bestRatio) bestRatio = ratio;
        }

        if (bestRatio == Double.MAX_VALUE) return 0.0;
        if (bestRatio < SUSPICIOUS_RATIO_MIN || bestRatio > SUSPICIOUS_RATIO_MAX) return 0.0;

        double bandCenter = (SUSPICIOUS_RATIO_MIN + SUSPICIOUS_RATIO_MAX) / 2.0;
        double bandHalfWidth = (SUSPICIOUS_RATIO_MAX - SUSPICIOUS_RATIO_MIN) / 2.0;
        double distanceFromCenter = Math.abs(bestRatio - bandCenter);

        // With the band center at 0.11 and half-width 0.05, a best ratio of 0.085 scores 1 -
        // 0.025/0.05 = 0.5.
        return Math.max(0.0, 1.0 - (distanceFromCenter / bandHalfWidth));
    }
}
