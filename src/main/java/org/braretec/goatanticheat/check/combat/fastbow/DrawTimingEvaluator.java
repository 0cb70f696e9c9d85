/*
 * Lowers the minimum draw time by the ping compensation and flags draws that are strictly shorter;
 * for example, 500 - 100 leaves 400.
 */
package org.braretec.goatanticheat.check.combat.fastbow;

public final class DrawTimingEvaluator {

    private DrawTimingEvaluator() {}

    public static double compensatedMinDrawMs(double minDrawMs, double pingCompensationMs) {
        return minDrawMs - pingCompensationMs;
    }

    public static boolean isBelowMinimumCharge(long drawDurationMs, double compensatedMinDrawMs) {
        return drawDurationMs < compensatedMinDrawMs;
    }
}
