/*
 * Joins evidence entries into a single line, giving each type followed by its confidence to two
 * decimals in brackets. An empty list gives an empty string.
 */
package org.braretec.goatanticheat.check.combat.autocrystal;

import java.util.List;

import org.braretec.goatanticheat.check.evidence.Evidence;

public final class EvidenceSummarizer {

    private EvidenceSummarizer() {
    }

    public static String summarize(List<Evidence<AutoCrystalEvidenceType>> evidence) {
        StringBuilder sb = new StringBuilder();
        for (Evidence<AutoCrystalEvidenceType> e : evidence) {
            sb.append(e.getType()).append("(")
                    .append(String.format("%.2f", e.getConfidence()))
                    .append(") ");
        }
        // Trimming removes the trailing space left after the last entry.
        return sb.toString().trim();
    }
}
