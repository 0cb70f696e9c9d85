/*
 * Decides whether recent attack intervals form a fast cadence locked to the 50 ms game tick and
 * faster than the attack-ready time from the attack speed attribute. ClientSignatures supplies the
 * interval run, confidence, median and ready ticks, which the result reports with the verdict.
 */
package org.braretec.goatanticheat.check.combat.fastattack;

import org.braretec.goatanticheat.check.combat.killaura.ClientSignatures;

public final class CadenceSignatureEvaluator {

    private static final double TICK_ALIGN_TOL_MS = 12.0;

    private CadenceSignatureEvaluator() {}

    public record Result(boolean qualifies, double confidence, double median, double nearestTickMs, int readyTicks) {}

    public static Result evaluate(double[] times, double fastLimitMs, double attackSpeedAttrValueOrDefault) {
        double[] lastRun = ClientSignatures.lastRunIntervalsMs(times, 1500.0);
        double conf = ClientSignatures.fastCadenceConfidence(lastRun, fastLimitMs);
        if (conf <= 0.0) return new Result(false, conf, 0.0, 0.0, 0);

        double[] v = ClientSignatures.tail(lastRun, 16);
        double med = ClientSignatures.median(v);
        // median interval snapped to the nearest 50 ms game tick
        double nearest = Math.rint(med / 50.0) * 50.0;
        // For example, a median of 108 ms snaps to 100 and is within 12 ms; a median of 80 ms
        // snaps to 100 (rint of 1.6 is 2), is 20 ms off, and fails.
        if (nearest < 50.0 || Math.abs(med - nearest) > TICK_ALIGN_TOL_MS) {
            return new Result(false, conf, med, nearest, 0);
        }

        int ready = ClientSignatures.firstReadyTicks(attackSpeedAttrValueOrDefault);
        if (nearest >= ready * 50.0) return new Result(false, conf, med, nearest, ready);

        return new Result(true, conf, med, nearest, ready);
    }
}
