package org.braretec.goatanticheat.check.combat.velocity;

/** Per-player running low-KB combo counter + last-hit timestamp. */
public record ComboState(int consecutiveLow, long lastHitAtMs) {}
