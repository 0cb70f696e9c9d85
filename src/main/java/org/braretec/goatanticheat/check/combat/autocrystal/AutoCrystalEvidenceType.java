/*
 * The four kinds of evidence that auto-crystal analysis can report.
 */
package org.braretec.goatanticheat.check.combat.autocrystal;

public enum AutoCrystalEvidenceType {
    CYCLE_TIMING, ROTATION_PATTERN, PACKET_LATENCY, BURST_RATE
}
