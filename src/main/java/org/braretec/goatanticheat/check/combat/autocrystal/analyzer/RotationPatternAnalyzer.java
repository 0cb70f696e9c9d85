/*
 * Scores how bot-like a player's rotation before each crystal placement looks over recent cycle
 * history. analyze makes one pass to count "silent" cycles (delta under 1°) and sum the other
 * deltas. It makes a second pass for the coefficient of variation of those non-silent deltas. Each
 * signal becomes a score capped at 0.4. When both are suspicious they combine with a 0.55 floor;
 * otherwise the larger one wins. The result is ROTATION_PATTERN evidence with weight 0.9, or null.
 */
package org.braretec.goatanticheat.check.combat.autocrystal.analyzer;

import java.util.Deque;

import org.braretec.goatanticheat.check.combat.autocrystal.AutoCrystalEvidenceType;
import org.braretec.goatanticheat.check.combat.autocrystal.history.CrystalCycleSnapshot;
import org.braretec.goatanticheat.check.evidence.Evidence;

/**
 * Analisa PADRÕES de rotação ao longo do histórico de ciclos.
 *
 * Dois sinais em paralelo:
 *    1. Razão de ciclos silenciosos (delta < 1.0°)
 *    2. CoV de uniformidade entre ciclos NÃO silenciosos
 */
public class RotationPatternAnalyzer {

    private static final int MIN_CYCLES = 5; // mínimo de ciclos para análise
    private static final double SILENT_DEGREES_THRESHOLD = 1.0;
    private static final double SILENT_RATIO_THRESHOLD = 0.60;
    private static final double UNIFORMITY_COV_THRESHOLD = 0.15;

    public Evidence<AutoCrystalEvidenceType> analyze(Deque<CrystalCycleSnapshot> history) {
        // Fewer than 5 snapshots yields no evidence.
        if (history.size() < MIN_CYCLES) return null;

        int silentCount = 0;
        int total = 0;
        double sum = 0;
        double sumOfNonSilent = 0;
        int nonSilentCount = 0;

        for (CrystalCycleSnapshot s : history) {
            total++;
            sum += s.rotationDeltaBeforePlace;
            if (s.rotationDeltaBeforePlace < SILENT_DEGREES_THRESHOLD) {
                silentCount++;
            } else {
                sumOfNonSilent += s.rotationDeltaBeforePlace;
                nonSilentCount++;
            }
        }

        // total equals the history size, at least 5 here, so the division is never by zero.
        double silentRatio = (double) silentCount / total;

        Double uniformityCov = null;
        // Uniformity needs at least 5 non-silent cycles; otherwise uniformityCov stays null and
        // its score is 0.
        if (nonSilentCount >= MIN_CYCLES) {
            double mean = sumOfNonSilent / nonSilentCount;
            double variance = 0;
            for (CrystalCycleSnapshot s : history) {
                if (s.rotationDeltaBeforePlace >= SILENT_DEGREES_THRESHOLD) {
                    variance += Math.pow(s.rotationDeltaBeforePlace - mean, 2);
                }
            }
            // Population variance: divides by n, not n-1.
            variance /= nonSilentCount;
            uniformityCov = mean > 0.01 ? Math.sqrt(variance) / mean : null;
        }

        // Score de silencioso: proporção de ciclos sem rotação visível
        double silentScore = Math.max(0.0, Math.min(1.0,
                (silentRatio - (SILENT_RATIO_THRESHOLD - 0.2)) / (1.0 - (SILENT_RATIO_THRESHOLD - 0.2)))) * 0.4;

        // Score de uniformidade: CoV baixo entre os flicks
        double uniformScore = uniformityCov == null ? 0.0
                : Math.max(0.0, Math.min(1.0, (UNIFORMITY_COV_THRESHOLD - uniformityCov) / UNIFORMITY_COV_THRESHOLD)) * 0.4;

        // Score combinado se ambos suspeitos
        double confidence;
        String reason;
        // Silent ratio 0.7 gives (0.7-0.4)/0.6*0.4 = 0.2, and flick CoV 0.06 gives
        // (0.15-0.06)/0.15*0.4 = 0.24. Their sum of 0.44 is raised to 0.55.
        if (silentScore > 0.05 && uniformScore > 0.05) {
            confidence = Math.max(0.55, silentScore + uniformScore);
            // uniformityCov is non-null here, since a positive uniformScore requires it.
            reason = String.format("silentRatio=%.2f flickCoV=%.3f", silentRatio, uniformityCov);
        } else if (silentScore >= uniformScore) {
            confidence = silentScore;
            reason = String.format("silentRatio=%.2f/%d", silentRatio, total);
        } else {
            confidence = uniformScore;
            reason = String.format("flickCoV=%.3f samples=%d", uniformityCov, nonSilentCount);
        }

        if (confidence <= 0.0) return null;
        return new Evidence<>(AutoCrystalEvidenceType.ROTATION_PATTERN, confidence, 0.9, reason);
    }
}
