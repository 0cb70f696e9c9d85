/*
 * Pairs a target UUID with the time of an attack in nanoseconds.
 */
package org.braretec.goatanticheat.check.combat.killaura;

import java.util.UUID;

public record AttackRecord(UUID targetId, long atNanos) {
}
