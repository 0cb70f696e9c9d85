package org.braretec.goatanticheat.check.world.xray;

import java.util.Deque;
import java.util.List;

import org.braretec.goatanticheat.check.evidence.Evidence;

/**
 * Pure-logic analyzer for ore mining patterns.
 * All methods are static and take only primitive/collection data — no Bukkit dependency.
 */
public final class OreMiningAnalyzer {

    private OreMiningAnalyzer() {}

    /**
     * Analyzes a buffer of blind-hit samples and returns an Evidence if the ratio
     * exceeds the threshold.
     *
     * @param hits               deque of boolean (true = blind hit on ore)
     * @param blindHitRatioThreshold minimum ratio to flag
     * @return Evidence or null
     */
    public static Evidence<XrayEvidenceType> analyzeBlindHits(
            Deque<Boolean> hits, double blindHitRatioThreshold) {
        long blindCount = hits.stream().filter(v -> v).count();
        double ratio = (double) blindCount / hits.size();
        if (ratio < blindHitRatioThreshold) return null;
        // Confidence starts at 0.3 at the threshold and rises linearly to 1.0 at ratio 1.0, e.g.
        // threshold 0.5 and ratio 0.75 give 0.3 + 0.5 * 0.7 = 0.65.
        double confidence = Math.min(1.0, 0.3 + (ratio - blindHitRatioThreshold)
                / (1.0 - blindHitRatioThreshold) * 0.7);
        return new Evidence<>(XrayEvidenceType.BLIND_HIT, confidence, 1.0,
                String.format("blindOreHits=%d/%d", blindCount, hits.size()));
    }

    /**
     * Analyzes recent ore-vs-non-ore mining composition.
     *
     * @param mined              deque of boolean (true = ore block mined)
     * @param oreRatioThreshold  minimum ore ratio to flag
     * @return Evidence or null
     */
    public static Evidence<XrayEvidenceType> analyzeOreRatio(
            Deque<Boolean> mined, double oreRatioThreshold) {
        // Fewer than 40 samples never flag, so a handful of lucky early ores cannot trigger this.
        if (mined.size() < 40) return null;
        long oreCount = mined.stream().filter(v -> v).count();
        double ratio = (double) oreCount / mined.size();
        if (ratio < oreRatioThreshold) return null;
        // Confidence is the relative overshoot, e.g. threshold 0.2 and ratio 0.3 give 0.5. Ratios
        // up to 1.15 times the threshold are then dropped by the cutoff below.
        double confidence = Math.min(1.0, (ratio - oreRatioThreshold) / oreRatioThreshold);
        if (confidence <= 0.15) return null;
        return new Evidence<>(XrayEvidenceType.ORE_RATIO, confidence, 0.9,
                String.format("oreRatio=%.3f (%d/%d)", ratio, oreCount, mined.size()));
    }

    /**
     * Analyzes how fast ores are found after entering a chunk.
     *
     * @param speed              deque of boolean (true = fast find within fastChunkFindMs)
     * @param fastChunkFindRatioThreshold ratio threshold
     * @param fastChunkFindMs    the threshold ms used at sample time
     * @return Evidence or null
     */
    public static Evidence<XrayEvidenceType> analyzeChunkFindSpeed(
            Deque<Boolean> speed, double fastChunkFindRatioThreshold, long fastChunkFindMs) {
        // Needs at least 5 samples before any ratio is trusted.
        if (speed.size() < 5) return null;
        long fastCount = speed.stream().filter(v -> v).count();
        double ratio = (double) fastCount / speed.size();
        if (ratio < fastChunkFindRatioThreshold) return null;
        // Scaled over the headroom left above the threshold, e.g. threshold 0.6 and ratio 0.8 give
        // 0.2 / 0.4 = 0.5.
        double confidence = Math.min(1.0, (ratio - fastChunkFindRatioThreshold)
                / (1.0 - fastChunkFindRatioThreshold));
        if (confidence <= 0.15) return null;
        return new Evidence<>(XrayEvidenceType.FAST_CHUNK_FIND, confidence, 0.8,
                String.format("fastFinds=%d/%d within %dms of entering chunk",
                        fastCount, speed.size(), fastChunkFindMs));
    }

    /**
     * Analyzes the frequency of ore discoveries within the rolling window.
     *
     * @param finds                       deque of ore-find timestamps within window
     * @param findFrequencySuspiciousCount  number of finds per window at which to flag
     * @param findFrequencyWindowMs        window length used
     * @return Evidence or null
     */
    public static Evidence<XrayEvidenceType> analyzeFindFrequency(
            Deque<Long> finds, int findFrequencySuspiciousCount, long findFrequencyWindowMs) {
        if (finds.size() < findFrequencySuspiciousCount) return null;
        // Exactly reaching the count gives confidence 0 and twice the count gives 1.0, e.g. a
        // count of 10 with 15 finds gives 0.5.
        double overage = finds.size() - findFrequencySuspiciousCount;
        double confidence = Math.min(1.0, overage / findFrequencySuspiciousCount);
        return new Evidence<>(XrayEvidenceType.FIND_FREQUENCY, confidence, 0.85,
                String.format("finds=%d/%dms", finds.size(), findFrequencyWindowMs));
    }

    /**
     * Builds a summary string from a list of evidence entries.
     */
    public static String summarize(List<Evidence<XrayEvidenceType>> evidence) {
        StringBuilder sb = new StringBuilder();
        for (Evidence<XrayEvidenceType> e : evidence) {
            sb.append(e.getType()).append("(").append(String.format("%.2f", e.getConfidence()))
              .append(") ");
        }
        // Trimming removes the trailing separator; an empty list yields an empty string.
        return sb.toString().trim();
    }
}
