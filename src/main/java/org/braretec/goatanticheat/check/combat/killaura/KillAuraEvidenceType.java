/*
 * Labels for the separate kinds of kill-aura evidence.
 */
package org.braretec.goatanticheat.check.combat.killaura;

public enum KillAuraEvidenceType {
    POST_ORDER, ACCEL, MULTI_TARGET, SNAP, LOOK_AWAY, SWITCH,
    PERFECT_TRACK, TIMING, ANGLE_DELTA, KEEP_HIT, MULTI_HIT, CONSISTENCY
}
