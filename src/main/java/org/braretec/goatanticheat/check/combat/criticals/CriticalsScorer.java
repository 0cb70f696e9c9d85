package org.braretec.goatanticheat.check.combat.criticals;

import java.util.Deque;

/**
 * Chấm điểm confidence cho Criticals dựa trên tỉ lệ crit, tỉ lệ spoof mismatch, độ rơi
 * trước crit và độ đều của thời gian từ lúc nhảy đến lúc đánh.
 */
public final class CriticalsScorer {

    public static final int MIN_SAMPLES = 12;

    private static final double SUSPICIOUS_CRIT_RATE = 0.90;

    private static final double MAX_SUSPICIOUS_TIMING_COV = 0.20;

    private static final int MIN_TIMING_SAMPLES = 8;

    private static final double RATE_ONLY_CAP = 0.55;

    /**
     * Trả về confidence 0.0 và detail rỗng khi chưa đủ MIN_SAMPLES mẫu crit.
     */
    public Result evaluate(final Deque<Boolean> history,
                                    final Deque<Boolean> mismatches,
                                    final Deque<Double> falls,
                                    final Deque<Long> timings) {
        // Below 12 crit samples nothing else is evaluated, even if the other deques are full.
        if (history.size() < MIN_SAMPLES) {
            return new Result(0.0, "");
        }
        final long critCount = history.stream().filter(Boolean::booleanValue).count();
        final double critRate = (double) critCount / history.size();

        double confidence = 0.0;
        String detail = String.format("critRate=%.2f (%d/%d)",
                critRate, critCount, history.size());

        if (mismatches != null && mismatches.size() >= MIN_SAMPLES) {
            final long mismatchCount = mismatches.stream().filter(Boolean::booleanValue).count();
            final double mismatchRate = (double) mismatchCount / mismatches.size();
            detail += String.format(" spoofMismatch=%.2f (%d/%d)",
                    mismatchRate, mismatchCount, mismatches.size());
            if (mismatchRate >= 0.60) {
                // Examples: a mismatch rate of 0.60 gives 0.5 + 0.27 = 0.77, and a rate of 1.0
                // gives 0.95, which is the cap.
                confidence = Math.max(confidence, Math.min(0.95, 0.5 + mismatchRate * 0.45));
            }
        }

        if (falls != null && falls.size() >= MIN_SAMPLES) {
            final double meanFall = falls.stream()
                    .mapToDouble(Double::doubleValue)
                    .average().orElse(1.0);
            // Falls under 0.05 count as micro falls. orElse is unreachable here because at least
            // 12 samples exist.
            final long microCount = falls.stream().filter(f -> f < 0.05).count();
            final double microRate = (double) microCount / falls.size();
            detail += String.format(" meanCritFall=%.4f microFallRate=%.2f",
                    meanFall, microRate);
            if (microRate >= 0.70) {
                // Examples: a micro rate of 0.70 gives 0.83, and 1.0 gives 0.95.
                confidence = Math.max(confidence, Math.min(0.95, 0.55 + microRate * 0.40));
            }
        }

        if (critRate >= SUSPICIOUS_CRIT_RATE) {
            // Examples: a critRate of 0.90 gives 0.3, 0.95 gives 0.8, and 0.97 or above is clamped
            // to 1.0.
            double rateScore = Math.min(1.0, (critRate - SUSPICIOUS_CRIT_RATE)
                    / (1.0 - SUSPICIOUS_CRIT_RATE) + 0.3);

            // Chỉ dựa vào tỉ lệ crit thì confidence không vượt RATE_ONLY_CAP.
            confidence = Math.max(confidence, Math.min(RATE_ONLY_CAP, rateScore * RATE_ONLY_CAP));

            if (timings != null && timings.size() >= MIN_TIMING_SAMPLES) {
                double mean = 0.0;
                for (long t : timings) mean += t;
                mean /= timings.size();
                double variance = 0.0;
                for (long t : timings) variance += (t - mean) * (t - mean);
                variance /= timings.size();
                // This uses population variance. A mean of 0 forces the CoV to 1.0, so timing
                // cannot score.
                double cov = mean > 0 ? Math.sqrt(variance) / mean : 1.0;

                detail += String.format(" jumpToAttackCoV=%.3f meanTicks=%.1f", cov, mean);

                if (cov <= MAX_SUSPICIOUS_TIMING_COV) {
                    double timingScore = Math.max(0.0, 1.0 - cov / MAX_SUSPICIOUS_TIMING_COV);
                    // Example: with a rateScore of 1.0 and a CoV of 0.1, the timingScore is 0.5,
                    // giving 0.75. Each signal only raises confidence through max, so signals
                    // never add up.
                    confidence = Math.max(confidence, rateScore * 0.5 + timingScore * 0.5);
                }
            }
        }

        return new Result(confidence, detail);
    }

    /**
     * @param confidence Độ tin cậy trong khoảng 0.0-1.0.
     * @param detail     Mô tả các chỉ số đã dùng để chấm điểm.
     */
    public record Result(double confidence, String detail) {
    }
}
