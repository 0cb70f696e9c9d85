package org.braretec.goatanticheat.check.misc.badpackets;

/** Pure classifier for bad position values in C/S packets (no Bukkit). */
public final class PositionAnomalyClassifier {

    /** Absolute x/z hard limit for packet positions. */
    private static final double POSITION_ABS_LIMIT = 30_000_000.0;

    private PositionAnomalyClassifier() {
    }

    /**
     * @return null if fully valid, otherwise a short reason message
     */
    public static String classify(double x, double y, double z) {
        // NaN and infinity are checked first because a NaN coordinate compares false against the
        // limit below and would pass.
        if (Double.isNaN(x) || Double.isInfinite(x)
                || Double.isNaN(y) || Double.isInfinite(y)
                || Double.isNaN(z) || Double.isInfinite(z)) {
            return "non-finite position in packet x=" + x + " y=" + y + " z=" + z;
        }
        // Only x and z are bounded; y may take any finite value.
        if (Math.abs(x) > POSITION_ABS_LIMIT || Math.abs(z) > POSITION_ABS_LIMIT) {
            return "packet position beyond world border hard limit x=" + x + " z=" + z;
        }
        return null;
    }
}
