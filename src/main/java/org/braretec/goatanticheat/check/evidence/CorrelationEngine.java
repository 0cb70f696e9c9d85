/*
 * Turns a list of evidence into one confidence value between 0 and 1. Only the strongest entry of
 * each type counts. That value is capped per type, either by the map given at construction or by
 * DEFAULT_SOLO_CAP, and the capped values are summed. The sum is then multiplied by a bonus for
 * each extra type that is strong enough. Callers normally pass the result of
 * EvidenceEngine.getActiveEvidence, so expired entries are already gone.
 */
package org.braretec.goatanticheat.check.evidence;

import java.util.List;

/**
 * Computes a confidence score from active evidence.
 * Confidence does not grow linearly — each distinct evidence type adds a bounded
 * contribution, and several different evidence types raise the score further
 * than one strong evidence type repeated.
 */
public class CorrelationEngine<T> {

    private static final double DEFAULT_SOLO_CAP = 0.30;
    private static final double DEFAULT_CO_OCCURRENCE_BONUS_PER_TYPE = 0.20;

    private final java.util.Map<T, Double> soloCaps;
    private final double coOccurrenceBonusPerType;

    /**
     * Types whose best confidence is below this still add to the base sum, but they earn no
     * co-occurrence bonus.
     */
    private static final double MIN_CONFIDENCE_TO_COUNT_FOR_CO_OCCURRENCE = 0.15;

    public CorrelationEngine(java.util.Map<T, Double> soloCaps) {
        this(soloCaps, DEFAULT_CO_OCCURRENCE_BONUS_PER_TYPE);
    }

    public CorrelationEngine(java.util.Map<T, Double> soloCaps, double coOccurrenceBonusPerType) {
        this.soloCaps = soloCaps;
        this.coOccurrenceBonusPerType = coOccurrenceBonusPerType;
    }

    public double computeConfidence(List<Evidence<T>> activeEvidence) {
        if (activeEvidence.isEmpty()) {
            return 0.0;
        }

        // The Math::max merge keeps the highest confidence per type, so repeating one type does
        // not raise the score.
        java.util.Map<T, Double> bestByType = activeEvidence.stream()
            .collect(java.util.stream.Collectors.toMap(Evidence::getType, Evidence::getConfidence, Math::max));

        double base = 0.0;
        int distinctTypes = 0;
        for (java.util.Map.Entry<T, Double> entry : bestByType.entrySet()) {
            double cap = soloCaps.getOrDefault(entry.getKey(), DEFAULT_SOLO_CAP);
            base += Math.min(entry.getValue(), cap);
            if (entry.getValue() >= MIN_CONFIDENCE_TO_COUNT_FOR_CO_OCCURRENCE) {
                distinctTypes++;
            }
        }

        // Example with default caps: types at 0.5 and 0.4 each cap to 0.30, giving a base of 0.60
        // and two counted types. The multiplier is 1 + 1×0.20 = 1.20, so the result is 0.72. A
        // single type at 0.9 yields only 0.30.
        double coOccurrenceMultiplier = 1.0 + Math.max(0, distinctTypes - 1) * coOccurrenceBonusPerType;
        return Math.min(1.0, base * coOccurrenceMultiplier);
    }

    public int distinctTypeCount(List<Evidence<T>> activeEvidence) {
        return (int) activeEvidence.stream().map(Evidence::getType).distinct().count();
    }
}
