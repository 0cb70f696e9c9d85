/*
 * Scores aim patterns from a short rotation history, a yaw-error history and the current aim
 * errors, returning 0 when a pattern is absent and at most 1 otherwise. arr is ordered with the
 * newest sample last, and several scorers compare the newest yaw or pitch with the sample two
 * steps earlier, or the first when there are fewer than 3. The functions keep no state and do not
 * combine their scores. Those that index arr without a length check expect it to be non-empty.
 */
package org.braretec.goatanticheat.check.combat.killaura;

import java.util.Deque;

import org.bukkit.entity.LivingEntity;

/**
 * Stateless type analyzers (A–T). Each returns a score in [0, 1].
 */
public final class KillAuraTypeAnalyzers {

    private KillAuraTypeAnalyzers() {}

    /**
     * A 72° snap that ends with a 3° error scores 72/90 = 0.8.
     */
    public static double typeA_YawSnapLock(RotationSample[] arr, RotationSample current, double targetYaw, double currentError) {
        RotationSample fewTicksAgo = arr[Math.max(0, arr.length - 3)];
        double snapDelta = KillAuraGeometry.angleDiff(current.yaw(), fewTicksAgo.yaw());
        boolean lockedOnNow = currentError <= 4.0;
        boolean abruptSnap = snapDelta >= 55.0;
        return (lockedOnNow && abruptSnap) ? Math.min(1.0, snapDelta / 90.0) : 0.0;
    }

    /**
     * This is the pitch version of A with smaller bounds: a 35° snap is needed and 60° scores
     * full, so 48° gives 0.8.
     */
    public static double typeB_PitchSnapLock(RotationSample[] arr, RotationSample current, double targetPitch, double currentError) {
        RotationSample fewTicksAgo = arr[Math.max(0, arr.length - 3)];
        double snapDelta = KillAuraGeometry.angleDiff(current.pitch(), fewTicksAgo.pitch());
        boolean lockedOnNow = currentError <= 4.0;
        boolean abruptSnap = snapDelta >= 35.0;
        return (lockedOnNow && abruptSnap) ? Math.min(1.0, snapDelta / 60.0) : 0.0;
    }

    /**
     * Both axes must snap and both must end locked on; a 40° yaw snap plus a 20° pitch snap scores
     * 60/120 = 0.5.
     */
    public static double typeC_DualAxisSnap(RotationSample[] arr, double yawError, double pitchError) {
        RotationSample fewTicksAgo = arr[Math.max(0, arr.length - 3)];
        RotationSample current = arr[arr.length - 1];
        double yawSnap = KillAuraGeometry.angleDiff(current.yaw(), fewTicksAgo.yaw());
        double pitchSnap = KillAuraGeometry.angleDiff(current.pitch(), fewTicksAgo.pitch());
        boolean bothSnapped = yawSnap >= 30.0 && pitchSnap >= 20.0;
        boolean bothLocked = yawError <= 4.0 && pitchError <= 4.0;
        return (bothSnapped && bothLocked) ? Math.min(1.0, (yawSnap + pitchSnap) / 120.0) : 0.0;
    }

    /**
     * The coefficient of variation of the yaw steps is scored when the mean step is at least 3°
     * and the coefficient is under 0.05, so 0.025 scores 0.5.
     */
    public static double typeD_ZeroJitterPath(RotationSample[] arr) {
        if (arr.length < 4) return 0.0;
        double[] deltas = new double[arr.length - 1];
        for (int i = 1; i < arr.length; i++) {
            deltas[i - 1] = KillAuraGeometry.angleDiff(arr[i].yaw(), arr[i - 1].yaw());
        }
        double mean = 0.0;
        for (double d : deltas) mean += d;
        mean /= deltas.length;
        if (mean < 3.0) return 0.0;
        double variance = 0.0;
        for (double d : deltas) variance += Math.pow(d - mean, 2);
        variance /= deltas.length;
        double stdev = Math.sqrt(variance);
        double jitterRatio = stdev / mean;
        return jitterRatio < 0.05 ? Math.min(1.0, (0.05 - jitterRatio) / 0.05) : 0.0;
    }

    /**
     * Each yaw step is divided by the elapsed 50 ms ticks, with a floor of half a tick. A 20° step
     * over 100 ms is 10 per tick, and the score starts below a coefficient of variation of 0.06.
     */
    public static double typeE_ConstantAngularVelocity(RotationSample[] arr) {
        if (arr.length < 4) return 0.0;
        double[] speeds = new double[arr.length - 1];
        for (int i = 1; i < arr.length; i++) {
            long dtNanos = arr[i].atNanos() - arr[i - 1].atNanos();
            double dtTicks = Math.max(0.5, dtNanos / 50_000_000.0);
            speeds[i - 1] = KillAuraGeometry.angleDiff(arr[i].yaw(), arr[i - 1].yaw()) / dtTicks;
        }
        double mean = 0.0;
        for (double s : speeds) mean += s;
        mean /= speeds.length;
        if (mean < 5.0) return 0.0;
        double variance = 0.0;
        for (double s : speeds) variance += Math.pow(s - mean, 2);
        variance /= speeds.length;
        double cov = Math.sqrt(variance) / mean;
        return cov < 0.06 ? Math.min(1.0, (0.06 - cov) / 0.06) : 0.0;
    }

    public static double typeF_PreLockedStatic(RotationSample[] arr, double currentError) {
        // At least 5 samples are needed and the current error must be 4° or less.
        if (arr.length < 5 || currentError > 4.0) return 0.0;
        double staticSpread = 0.0;
        // The first and last samples are excluded here: the middle samples must all stay within 2°
        // of the first, and then a final step of 40° or more scores, with 60° giving 0.75.
        for (int i = 1; i < arr.length - 1; i++) {
            staticSpread = Math.max(staticSpread, KillAuraGeometry.angleDiff(arr[i].yaw(), arr[0].yaw()));
        }
        double finalSnap = KillAuraGeometry.angleDiff(arr[arr.length - 1].yaw(), arr[arr.length - 2].yaw());
        boolean wasStatic = staticSpread < 2.0;
        boolean thenSnapped = finalSnap >= 40.0;
        return (wasStatic && thenSnapped) ? Math.min(1.0, finalSnap / 80.0) : 0.0;
    }

    public static double typeG_RepeatedSnapConsistency(Deque<Double> errorHist) {
        // With the 25-entry error buffer full, 25 of 25 errors within 5° scores 1, while 24 of 25
        // (0.96) scores 0.
        if (errorHist.size() < 12) return 0.0;
        long accurateCount = errorHist.stream().filter(e -> e <= 5.0).count();
        double ratio = (double) accurateCount / errorHist.size();
        return ratio >= 0.98 ? Math.min(1.0, (ratio - 0.98) / 0.02) : 0.0;
    }

    public static double typeH_NoDecelerationAtImpact(RotationSample[] arr) {
        if (arr.length < 4) return 0.0;
        double lastTickSpeed = KillAuraGeometry.angleDiff(arr[arr.length - 1].yaw(), arr[arr.length - 2].yaw());
        // The final step is compared with the step between the fourth-last and third-last samples;
        // steps of 20° then 18° pass because 18 ≥ 17, and score 0.3.
        double earlierSpeed = KillAuraGeometry.angleDiff(arr[arr.length - 3].yaw(), arr[Math.max(0, arr.length - 4)].yaw());
        if (earlierSpeed < 10.0) return 0.0;
        boolean noDeceleration = lastTickSpeed >= earlierSpeed * 0.85;
        return noDeceleration ? Math.min(1.0, lastTickSpeed / 60.0) : 0.0;
    }

    public static double typeJ_SnapAccuracyRatio(RotationSample[] arr, double currentError) {
        RotationSample fewTicksAgo = arr[Math.max(0, arr.length - 3)];
        double snapDelta = KillAuraGeometry.angleDiff(arr[arr.length - 1].yaw(), fewTicksAgo.yaw());
        if (snapDelta < 45.0 || currentError > 2.0) return 0.0;
        // The error is floored at 0.5: a 60° snap with 0.5 error gives an efficiency of 120 and
        // scores 1, while a 2° error gives 30 and scores 0.
        double efficiency = snapDelta / Math.max(0.5, currentError);
        return efficiency > 60.0 ? Math.min(1.0, (efficiency - 60.0) / 60.0) : 0.0;
    }

    public static double typeK_PitchSnapAccuracyRatio(RotationSample[] arr, double currentError) {
        RotationSample fewTicksAgo = arr[Math.max(0, arr.length - 3)];
        // This applies the same formula as J to the pitch axis.
        double snapDelta = KillAuraGeometry.angleDiff(arr[arr.length - 1].pitch(), fewTicksAgo.pitch());
        if (snapDelta < 45.0 || currentError > 2.0) return 0.0;
        double efficiency = snapDelta / Math.max(0.5, currentError);
        return efficiency > 60.0 ? Math.min(1.0, (efficiency - 60.0) / 60.0) : 0.0;
    }

    public static double typeL_LowMultiAttackVariance(Deque<Double> errorHist) {
        // At least 12 errors are needed with a mean of 8 or less; a population standard deviation
        // of 0.75 scores 0.5.
        if (errorHist.size() < 12) return 0.0;
        double mean = errorHist.stream().mapToDouble(Double::doubleValue).average().orElse(0.0);
        if (mean > 8.0) return 0.0;
        double variance = errorHist.stream().mapToDouble(e -> Math.pow(e - mean, 2)).average().orElse(0.0);
        double stdev = Math.sqrt(variance);
        return stdev < 1.5 ? Math.min(1.0, (1.5 - stdev) / 1.5) : 0.0;
    }

    public static double typeM_PerfectAxisCorrelation(double yawError, double pitchError) {
        if (yawError > 3.0 || pitchError > 3.0) return 0.0;
        // Errors of 1.2 and 1.6 combine to 2.0 and score 0.5/2.5 = 0.2.
        double combined = Math.hypot(yawError, pitchError);
        return combined < 2.5 ? Math.min(1.0, (2.5 - combined) / 2.5) : 0.0;
    }

    public static double typeN_RapidTargetSwitch(AttackRecord previousAttack, LivingEntity target,
                                                 RotationSample current, double currentError) {
        // The first attack, with a null previous record, scores 0.
        if (previousAttack == null || currentError > 5.0) return 0.0;
        if (previousAttack.targetId().equals(target.getUniqueId())) return 0.0;
        double msSinceLast = (current.atNanos() - previousAttack.atNanos()) / 1_000_000.0;
        // A hit on a different target 100 ms after the last one scores 0.6, and 250 ms or more
        // scores 0.
        return msSinceLast < 250.0 ? Math.min(1.0, (250.0 - msSinceLast) / 250.0) : 0.0;
    }

    public static double typeO_LinearApproachToTarget(RotationSample[] arr, double targetYaw) {
        if (arr.length < 5) return 0.0;
        double maxDeviation = 0.0;
        // This takes the largest error of every sample after the first, including the newest one.
        for (int i = 1; i < arr.length; i++) maxDeviation = Math.max(maxDeviation, KillAuraGeometry.angleDiff(arr[i].yaw(), targetYaw));
        double firstError = KillAuraGeometry.angleDiff(arr[0].yaw(), targetYaw);
        if (firstError < 30.0) return 0.0;
        // A first error of 60° with a largest later error of 1.5° gives a straightness of 0.975,
        // which scores 0.5.
        double straightness = 1.0 - (maxDeviation / firstError);
        return straightness > 0.95 ? Math.min(1.0, (straightness - 0.95) / 0.05) : 0.0;
    }

    public static double typeP_PeakVelocityAtFinalTick(RotationSample[] arr) {
        if (arr.length < 5) return 0.0;
        double[] speeds = new double[arr.length - 1];
        for (int i = 1; i < arr.length; i++) {
            speeds[i - 1] = KillAuraGeometry.angleDiff(arr[i].yaw(), arr[i - 1].yaw());
        }
        double maxSpeed = 0.0;
        int maxIdx = 0;
        for (int i = 0; i < speeds.length; i++) {
            // The strict comparison keeps the earliest maximum, so a tie with an earlier step
            // fails the final-tick test.
            if (speeds[i] > maxSpeed) { maxSpeed = speeds[i]; maxIdx = i; }
        }
        if (maxIdx != speeds.length - 1 || maxSpeed < 25.0) return 0.0;
        double othersSum = 0.0;
        for (int i = 0; i < speeds.length - 1; i++) othersSum += speeds[i];
        double othersAvg = othersSum / (speeds.length - 1);
        // Below an earlier-step average of 0.5° any peak passes; otherwise the peak must be at
        // least double that average. A 35° peak scores 0.5.
        if (othersAvg > 0.5 && maxSpeed < othersAvg * 2.0) return 0.0;
        return Math.min(1.0, maxSpeed / 70.0);
    }

    public static double typeR_ExtremePitchPrecision(float pitch, double currentError, double distanceToTarget) {
        boolean nearBoundary = Math.abs(pitch) >= 85.0;
        boolean farEnoughToMatter = distanceToTarget >= 3.0;
        // Scores a flat 0.6 when the pitch is within 5° of ±90, the error is 3 or less and the
        // target is at least 3 away.
        return (nearBoundary && currentError <= 3.0 && farEnoughToMatter) ? 0.6 : 0.0;
    }

    public static double typeT_OverallSeverity(double yawError, double pitchError, RotationSample[] arr) {
        RotationSample fewTicksAgo = arr[Math.max(0, arr.length - 3)];
        double snapDelta = KillAuraGeometry.angleDiff(arr[arr.length - 1].yaw(), fewTicksAgo.yaw());
        // Any snap of 65° or more with a yaw error of 3 or less scores; 80° gives 0.8.
        return (yawError > 3.0 || snapDelta < 65.0) ? 0.0 : Math.min(1.0, snapDelta / 100.0);
    }
}
