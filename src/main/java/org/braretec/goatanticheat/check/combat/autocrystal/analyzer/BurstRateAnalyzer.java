package org.braretec.goatanticheat.check.combat.autocrystal.analyzer;

import java.util.Deque;

import org.braretec.goatanticheat.check.combat.autocrystal.AutoCrystalEvidenceType;
import org.braretec.goatanticheat.check.evidence.Evidence;

/**
 * Detecta rajadas de ciclos de cristal numa janela de 2 s.
 *
 * Conta os ciclos recentes dentro de WINDOW_MS e gera evidência quando o
 * número passa de HUMAN_CYCLE_LIMIT - 2. A confiança é limitada a 0.45.
 */
public class BurstRateAnalyzer {

    private static final long WINDOW_MS = 2000L;

    // Máximo humano: 7 ciclos de setBreak em 2 s
    private static final int HUMAN_CYCLE_LIMIT = 7;

    public Evidence<AutoCrystalEvidenceType> analyze(Deque<Long> recentCycleTimestamps) {
        long now = System.currentTimeMillis();
        int inWindow = 0;

        for (long ts : recentCycleTimestamps) {
            // An empty deque leaves the count at 0, which returns null.
            if (now - ts <= WINDOW_MS) inWindow++;
        }

        // The threshold is 7 - 2 = 5 cycles. Six cycles give overage 1 and confidence 1 / 10.5 ≈
        // 0.095. Ten or more cycles reach the 0.45 cap.
        double overage = inWindow - (HUMAN_CYCLE_LIMIT - 2); // threshold = LIMIT - 2 = 5
        if (overage <= 0.0) return null;

        // confidence máximo baixo (0.45)
        double confidence = Math.min(0.45, overage / (HUMAN_CYCLE_LIMIT * 1.5));
        return new Evidence<>(AutoCrystalEvidenceType.BURST_RATE, confidence, 0.85,
                "cycles=" + inWindow + "/2000ms");
    }
}
