package org.braretec.goatanticheat.check.combat.killaura;

import java.util.Map;

/**
 * Fuses several per-letter buffers into one signal: counts how many letter groups have at least one
 * buffer above 0.35, and scores only when six or more groups are active at the same time.
 */
public final class SustainedCombinationAnalyzer {

    private SustainedCombinationAnalyzer() {}

    /** Letters in the same group count as a single active group. */
    private static final String[][] GROUPS = {
        {"A", "B", "C"},
        {"D", "E"},
        {"F"},
        {"G", "L"},
        {"H", "P"},
        {"I"},
        {"J", "K"},
        {"M"},
        {"N"},
        {"O"},
        {"R"},
    };

    public static double evaluate(Map<String, Double> bufs) {
        if (bufs == null) return 0.0;
        int activeGroups = 0;
        for (String[] group : GROUPS) {
            for (String type : group) {
                // A missing letter counts as 0.0. The first letter above 0.35 marks the group
                // active and skips its other letters.
                if (bufs.getOrDefault(type, 0.0) > 0.35) {
                    activeGroups++;
                    break;
                }
            }
        }
        // 6 groups give 0.30 and 9 give 0.90. 10 or 11 groups exceed 1.0 and are capped.
        return activeGroups >= 6
                ? Math.min(1.0, 0.30 + (activeGroups - 6) / 5.0)
                : 0.0;
    }
}
