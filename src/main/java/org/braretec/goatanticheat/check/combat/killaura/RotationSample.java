package org.braretec.goatanticheat.check.combat.killaura;

/**
 * Single raw rotation sample at a specific moment.
 */
public record RotationSample(float yaw, float pitch, long atNanos) {}
