package org.braretec.goatanticheat.check.combat.killaura;

import java.util.Arrays;

/**
 * Pure signal helpers for the combat checks. They hold no state, and any array they return is
 * either new or the input itself.
 */
public final class ClientSignatures {

    private ClientSignatures() {}

    /**
     * Inter-attack intervals (ms) of the LAST contiguous run in {@code timesMs}: consecutive
     * timestamps separated by {@code <= maxGapMs}. Intervals before the last longer gap are dropped.
     */
    public static double[] lastRunIntervalsMs(double[] timesMs, double maxGapMs) {
        final int n = timesMs.length;
        // With fewer than two timestamps there is no interval, so the result is an empty array.
        if (n < 2) {
            return new double[0];
        }
        int start = n - 1; // index where the last run begins (its oldest sample)
        // Walk back from the newest sample and stop at the first gap above maxGapMs. For times [0,
        // 100, 2000, 2100, 2200] and maxGapMs 1500, start stops at 2 and the result is [100, 100].
        while (start > 0 && timesMs[start] - timesMs[start - 1] <= maxGapMs) {
            start--;
        }
        final int cnt = (n - 1) - start;
        final double[] out = new double[cnt];
        for (int i = 0; i < cnt; i++) {
            out[i] = timesMs[start + 1 + i] - timesMs[start + i];
        }
        return out;
    }

    /** @return the most recent {@code max} entries (all of them if fewer). */
    public static double[] tail(double[] v, int max) {
        // Returns the input array itself when it already fits, so callers must not write to the
        // result.
        return v.length <= max ? v : Arrays.copyOfRange(v, v.length - max, v.length);
    }

    public static double median(double[] v) {
        // An empty input gives 0 rather than NaN.
        if (v.length == 0) {
            return 0;
        }
        // Sort a clone so the caller's array keeps its time order.
        final double[] c = v.clone();
        Arrays.sort(c);
        final int m = c.length / 2;
        // An even length averages the two middle values, so [10, 20, 30, 40] gives 25.
        return c.length % 2 == 1 ? c[m] : (c[m - 1] + c[m]) / 2.0;
    }

    public static double fractionNear(double[] v, double target, double tol) {
        if (v.length == 0) {
            return 0;
        }
        int c = 0;
        for (double d : v) {
            if (Math.abs(d - target) <= tol) {
                c++;
            }
        }
        return (double) c / v.length;
    }

    /**
     * Confidence that the most recent intervals cluster tightly (within 20ms) around their
     * median, for a median between 25ms and {@code fastLimitMs}.
     *
     * @return 0..1 confidence; 0 means "looks human".
     */
    public static double fastCadenceConfidence(final double[] intervalsMs, final double fastLimitMs) {
        final double[] v = tail(intervalsMs, 16);
        if (v.length < 10) {
            return 0;
        }
        final double med = median(v);
        // Medians below 25ms or above fastLimitMs never score.
        if (med > fastLimitMs || med < 25) {
            return 0;
        }
        final double frac = fractionNear(v, med, 20);
        if (frac < 0.85) {
            return 0;
        }
        // Maps frac from 0.85..1.0 linearly onto 0.5..1.0, so frac 0.925 gives 0.75.
        return Math.min(1.0, 0.5 + ((frac - 0.85) / 0.15) * 0.5);
    }

    /**
     * Ticks until the attack cooldown is ready for the given attack_speed attribute
     * ({@code 20/speed} ticks, scaled by 0.95 with half a tick of tolerance). Non-positive
     * speeds fall back to 12 ticks.
     */
    public static int firstReadyTicks(final double attackSpeed) {
        if (attackSpeed <= 0) {
            return 12;
        }
        final double t = 20.0 / attackSpeed;
        // Speed 1.6 gives t = 12.5 and 0.95*12.5 - 0.5 = 11.375, so 12 ticks. The 1e-9 stops an
        // exact integer from rounding up through float noise. Very high speeds still return at
        // least 1.
        return Math.max(1, (int) Math.ceil(0.95 * t - 0.5 - 1e-9));
    }

    /**
     * Fraction of the most recent intervals that sit in the +-{@code tolMs} band around
     * {@code readyTicks}*50ms; 0 with fewer than 10 intervals.
     */
    public static double fullCooldownLock(final double[] intervalsMs, final int readyTicks, final double tolMs) {
        final double[] win = tail(intervalsMs, 16);
        if (win.length < 10) {
            return 0;
        }
        // One server tick is 50ms, so 12 ready ticks centre the band on 600ms.
        return fractionNear(win, readyTicks * 50.0, tolMs);
    }

    /** Wraps an angle in degrees into (-180, 180]. */
    public static double wrap(double a) {
        // Java's % keeps the sign of the dividend, so a lies in (-360, 360) before the two shifts.
        a %= 360.0;
        if (a > 180.0) {
            a -= 360.0;
        }
        if (a <= -180.0) {
            a += 360.0;
        }
        return a;
    }

    /**
     * Angle in degrees between where the player looks and the direction to (px,py,pz): the
     * combined wrapped yaw error and pitch error. A zero-length direction returns 180.
     */
    public static double aimError(double eyeX, double eyeY, double eyeZ,
                                  double px, double py, double pz, double yaw, double pitch) {
        final double dx = px - eyeX;
        final double dy = py - eyeY;
        final double dz = pz - eyeZ;
        final double h = Math.hypot(dx, dz);
        if (h < 1e-6 && Math.abs(dy) < 1e-6) {
            return 180.0;
        }
        // Minecraft yaw 0 faces +Z while atan2 measures from +X, hence the 90 degree shift. Pitch
        // is positive looking down, hence the negation.
        final double wantYaw = Math.toDegrees(Math.atan2(dz, dx)) - 90.0;
        final double wantPitch = -Math.toDegrees(Math.atan2(dy, h));
        final double ey = wrap(wantYaw - yaw);
        final double ep = wantPitch - pitch;
        return Math.hypot(ey, ep);
    }

    /** Position of the box's closest point to the eye. */
    public static double[] closestPoint(double eyeX, double eyeY, double eyeZ,
                                        double minX, double minY, double minZ,
                                        double maxX, double maxY, double maxZ) {
        // Clamping each axis on its own gives the nearest point of an axis-aligned box. An eye
        // inside the box returns the eye position.
        return new double[] {
            Math.max(minX, Math.min(maxX, eyeX)),
            Math.max(minY, Math.min(maxY, eyeY)),
            Math.max(minZ, Math.min(maxZ, eyeZ))
        };
    }

    /** Longest proportionally-decaying, smooth run ending at some index (see proportionalDecay). */
    public record DecayResult(int run, double meanRatio, double stdRatio, int endIndex) {
        public static final DecayResult NONE = new DecayResult(0, 0, 0, -1);

        /**
         * First delta (index into the input angle array) that the decay pattern covers: the
         * run {@code endIndex-run, …, endIndex} of confirmed ratios needs a delta at
         * endIndex-run-1 as the seed the first ratio divides by.
         */
        public int startIndex() {
            return endIndex - run - 1;
        }
    }

    /**
     * Collapse rapid-fire slots: slots arriving within {@code minGapNs} of the next one form
     * ONE burst, and only the newest slot of each burst is kept.
     */
    public static int[] collapseBursts(final long[] tNs, final long minGapNs) {
        final int n = tNs.length;
        final int[] keep = new int[n];
        int k = 0;
        for (int i = 0; i < n; i++) {
            // A slot is kept only when the next one is at least minGapNs later, or when it is the
            // final slot. Times 0, 10, 100 with minGapNs 50 keep indices 1 and 2.
            final boolean lastOfBurst = i == n - 1 || tNs[i + 1] - tNs[i] >= minGapNs;
            if (lastOfBurst) {
                keep[k++] = i;
            }
        }
        // Trim to the kept count. Empty input gives an empty array.
        return Arrays.copyOf(keep, k);
    }

    /**
     * Longest run of CONSECUTIVE input samples whose deltas (for yaw: wrapped) satisfy
     * {@code d[i] = r * d[i-1]} with {@code r} in [0.5, 0.96] and the SAME sign:
     * input {@code deltas[i] = angles[i] - angles[i-1]}, stamped at slot time {@code tNs[i]}.
     * Return values exclude any chance-correlation gate — the caller owns the statistics.
     */
    public static DecayResult proportionalDecay(final long[] tNs, final float[] angles,
                                                final boolean yawAxis, final double minMag) {
        final int n = angles.length;
        // Fewer than four samples, or timestamps that do not pair one-to-one with angles, give
        // NONE.
        if (n < 4 || tNs.length != n) {
            return DecayResult.NONE;
        }
        final double[] d = new double[n];
        final boolean[] ok = new boolean[n];
        for (int i = 1; i < n; i++) {
            final double dt = (tNs[i] - tNs[i - 1]) / 1e6;
            // Only deltas whose slots are 30 to 80ms apart, roughly one tick, count toward a run.
            ok[i] = dt >= 30 && dt <= 80;
            final double diff = angles[i] - angles[i - 1];
            // Yaw deltas are wrapped so crossing the 360/0 seam reads as a small step.
            d[i] = yawAxis ? wrap(diff) : diff;
        }
        int bestLen = 0, bestEnd = -1, curLen = 0;
        for (int i = 2; i < n; i++) {
            final boolean good = ok[i] && ok[i - 1]
                    && Math.abs(d[i - 1]) >= minMag && Math.signum(d[i]) == Math.signum(d[i - 1]);
            // A failed pair gets r = -1 so it also fails the range test below and resets the run.
            final double r = good ? d[i] / d[i - 1] : -1;
            if (good && r >= 0.5 && r <= 0.96) {
                curLen++;
                // curLen counts ratios, not deltas, so a run of 2 spans three consecutive deltas.
                if (curLen > bestLen) { bestLen = curLen; bestEnd = i; }
            } else {
                curLen = 0;
            }
        }
        // A single ratio is not a pattern.
        if (bestLen < 2) {
            return DecayResult.NONE;
        }
        double sum = 0, sum2 = 0;
        for (int k = 0; k < bestLen; k++) {
            final int i = bestEnd - k;
            final double r = d[i] / d[i - 1];
            sum += r;
            sum2 += r * r;
        }
        final double mean = sum / bestLen;
        // Population variance as E[r^2] - mean^2, clamped at 0 because rounding can push it
        // slightly negative.
        final double var = Math.max(0, sum2 / bestLen - mean * mean);
        final double std = Math.sqrt(var);
        // The run's mean ratio must lie in [0.58, 0.9] with a small spread.
        if (mean < 0.58 || mean > 0.9 || std > 0.07) {
            return DecayResult.NONE;
        }
        return new DecayResult(bestLen, mean, std, bestEnd);
    }

    /**
     * Through-origin least squares fit: {@code returns [k, r2, n]} for {@code y = k*x}.
     */
    public static double[] regressThroughOrigin(final double[] err, final double[] delta) {
        // Entries past the shorter array's length are ignored.
        final int n = Math.min(err.length, delta.length);
        if (n < 2) {
            return new double[] {0, 0, n};
        }
        double sxy = 0, sxx = 0, syy = 0;
        for (int i = 0; i < n; i++) {
            sxy += err[i] * delta[i];
            sxx += err[i] * err[i];
            syy += delta[i] * delta[i];
        }
        // Near-zero sums of squares return [0, 0, n] instead of dividing by zero.
        if (sxx < 1e-9 || syy < 1e-9) {
            return new double[] {0, 0, n};
        }
        final double k = sxy / sxx;
        double ssRes = 0;
        for (int i = 0; i < n; i++) {
            final double r = delta[i] - k * err[i];
            ssRes += r * r;
        }
        // R^2 here is measured against the uncentered sum of squares. For err [1, 2] and delta [2,
        // 4], k is 2 and r2 is 1.
        final double r2 = 1.0 - ssRes / syy;
        return new double[] {k, r2, n};
    }
}
