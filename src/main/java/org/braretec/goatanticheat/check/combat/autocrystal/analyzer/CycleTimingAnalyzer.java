package org.braretec.goatanticheat.check.combat.autocrystal.analyzer;

import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.braretec.goatanticheat.check.combat.autocrystal.AutoCrystalEvidenceType;
import org.braretec.goatanticheat.check.combat.autocrystal.history.CrystalCycleSnapshot;
import org.braretec.goatanticheat.check.evidence.Evidence;

/**
 * Analisa consistência (CoV) de MÚLTIPLOS segmentos do ciclo de cristal:
 *  - rotateToPlaceMs  (tempo de rotação até place)
 *  - placeToBreakMs   (tempo da entity spawnar até receber setBreak)
 *  - breakToSwitchMs  (tempo entre setBreak e troca de item pra crystal)
 *
 * Precisa de pelo menos 2 segmentos com dados. A confiança é proporcional ao
 * quanto a média dos CoVs fica abaixo do limiar, ponderada pelo tamanho do histórico.
 */
public class CycleTimingAnalyzer {

    /** Mínimo de ciclos no histórico e de amostras por segmento opcional */
    private static final int MIN_CYCLES = 4;

    /**
     * CoV abaixo deste valor é suspeitosamente consistente.
     */
    private static final double COV_SUSPICIOUS_THRESHOLD = 0.20;

    /**
     * Returns null when there are fewer than 4 cycles, fewer than 2 usable segments, or zero
     * confidence. The deque is only read.
     */
    public Evidence<AutoCrystalEvidenceType> analyze(Deque<CrystalCycleSnapshot> history) {
        if (history.size() < MIN_CYCLES) return null;

        List<Long> rotateToPlace = new ArrayList<>();
        List<Long> placeToBreak  = new ArrayList<>();
        List<Long> breakToSwitch = new ArrayList<>();

        for (CrystalCycleSnapshot s : history) {
            // Negative values mean the cycle had no data, so those cycles are left out instead of
            // counting as zero.
            if (s.rotateToPlaceMs >= 0) rotateToPlace.add(s.rotateToPlaceMs);
            // Every cycle contributes here, so this segment always has history.size() samples, at
            // least 4.
            placeToBreak.add(s.placeToBreakMs);
            if (s.breakToSwitchMs >= 0) breakToSwitch.add(s.breakToSwitchMs);
        }

        // Cada segmento tem seu próprio mínimo de amostras
        Double covRotate = coefficientOfVariation(rotateToPlace);
        Double covPlace  = coefficientOfVariation(placeToBreak);
        Double covSwitch = coefficientOfVariation(breakToSwitch);

        // Coleta os CoVs dos segmentos com dados suficientes
        List<Double> availableCovs = new ArrayList<>();
        // coefficientOfVariation accepts as few as 2 values. The optional segments also need
        // MIN_CYCLES samples to be used.
        if (covRotate != null && rotateToPlace.size() >= MIN_CYCLES) {
            availableCovs.add(covRotate);
        }
        // placeToBreak sempre tem amostras; o CoV só falta se a média for < 1 ms
        if (covPlace != null) {
            availableCovs.add(covPlace);
        }
        if (covSwitch != null && breakToSwitch.size() >= MIN_CYCLES) {
            availableCovs.add(covSwitch);
        }

        if (availableCovs.size() < 2) return null; // precisa de pelo menos 2 segmentos

        // Média do CoV como indicador de qualidade geral
        double avgCov = availableCovs.stream().mapToDouble(Double::doubleValue).average().orElse(1.0);

        // confidence: proporcional ao quanto os CoVs médios estão abaixo do threshold
        double confidence = Math.max(0.0, Math.min(1.0, (COV_SUSPICIOUS_THRESHOLD - avgCov) / COV_SUSPICIOUS_THRESHOLD));

        // Histórico maior dá mais peso
        double sampleFactor = Math.min(1.0, history.size() / 10.0);
        // For example, avgCov 0.10 gives (0.20 - 0.10) / 0.20 = 0.5. With 5 cycles that is halved
        // to 0.25. Ten or more cycles leave it unchanged.
        confidence *= sampleFactor;

        // An avgCov at or above 0.20 clamps to 0 and ends here.
        if (confidence <= 0.0) return null;

        return new Evidence<>(AutoCrystalEvidenceType.CYCLE_TIMING, confidence, 1.0,
                String.format("legs=%d avgCoV=%.3f cycles=%d", availableCovs.size(), avgCov, history.size()));
    }

    /**
     * Population CoV, dividing by n. Returns null below 2 values or when the mean is under 1 ms,
     * which also avoids dividing by zero.
     */
    private Double coefficientOfVariation(List<Long> values) {
        if (values.size() < 2) return null;
        double mean = 0;
        for (long v : values) mean += v;
        mean /= values.size();
        if (mean < 1.0) return null;
        double variance = 0;
        for (long v : values) variance += Math.pow(v - mean, 2);
        variance /= values.size();
        return Math.sqrt(variance) / mean;
    }
}
