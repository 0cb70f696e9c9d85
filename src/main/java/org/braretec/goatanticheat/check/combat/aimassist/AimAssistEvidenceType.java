package org.braretec.goatanticheat.check.combat.aimassist;

/**
 * Kinds of aim-assist evidence produced by {@link AimAssistPipeline}. Each one is read by the
 * check of the same name; no behaviour is attached to the constants here.
 */
public enum AimAssistEvidenceType {
    CORRELATION, SMOOTHNESS, JERK, GCD, TEMPORAL_REACTION, GCD_BYPASS, SUSTAINED_LOCK,
    INVALID_PITCH, INVALID_YAW, REPEATED_YAW, LARGE_YAW, SMALL_YAW, SMALL_PITCH, YAW_ACCEL
}
