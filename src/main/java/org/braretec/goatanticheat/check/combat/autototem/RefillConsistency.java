package org.braretec.goatanticheat.check.combat.autototem;

import java.util.Deque;

/**
 * Análise estatística de consistência dos intervalos pop→refill.
 *
 * Um CoV muito baixo nos intervalos indica refill automatizado.
 */
public final class RefillConsistency {

    private static final int MIN_HISTORY_FOR_VARIANCE_CHECK = 4;
    private static final double SUSPICIOUS_MAX_COV = 0.08;

    private RefillConsistency() {}

    /**
     * Returns true if the recent refill history shows suspiciously low variance.
     */
    public static boolean isSuspiciouslyConsistent(Deque<Long> refillHistoryMs) {
        if (refillHistoryMs.size() < MIN_HISTORY_FOR_VARIANCE_CHECK) return false;

        double cov = computeCoV(refillHistoryMs);
        // cov > 0 excludes identical intervals and means under 1 ms, both reported as 0. Example:
        // 100, 102, 98, 100 ms give mean 100, deviation ≈ 1.41, CoV ≈ 0.014, which is flagged.
        return cov > 0 && cov < SUSPICIOUS_MAX_COV;
    }

    /**
     * Population CoV, dividing by n. With an empty deque the mean is 0/0, so NaN is returned.
     */
    public static double computeCoV(Deque<Long> refillHistoryMs) {
        Long[] values = refillHistoryMs.toArray(new Long[0]);
        double mean = 0;
        for (long v : values) mean += v;
        mean /= values.length;

        if (mean < 1.0) return 0.0;

        double variance = 0;
        for (long v : values) variance += Math.pow(v - mean, 2);
        variance /= values.length;

        return Math.sqrt(variance) / mean;
    }
}
