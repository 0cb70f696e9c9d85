package org.braretec.goatanticheat.check.combat.fastuse;

/**
 * Subtracts the ping compensation from the minimum use time and reports a use as too short when it
 * is strictly below that.
 */
public final class UseDurationEvaluator {

    private UseDurationEvaluator() {}

    public static double compensatedMinUseMs(double minUseMs, double pingCompensationMs) {
        return minUseMs - pingCompensationMs;
    }

    public static boolean isBelowMinimumUse(long durationMs, double compensatedMinUseMs) {
        return durationMs < compensatedMinUseMs;
    }
}
