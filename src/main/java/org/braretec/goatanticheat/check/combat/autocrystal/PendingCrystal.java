package org.braretec.goatanticheat.check.combat.autocrystal;

import java.util.UUID;

/**
 * Tracks a single crystal placement awaiting its corresponding break.
 *
 * Carries the data needed to compute autocrystal cycle metrics:
 * <ul>
 *   <li>{@link #rotateToPlaceMs} — time between rotating and placing the
 *       crystal (R→P).</li>
 *   <li>{@link #rotationDeltaBeforePlace} — magnitude of rotation before
 *       placement.</li>
 * </ul>
 */
public record PendingCrystal(UUID ownerId, long placeTimestamp, long rotateToPlaceMs, double rotationDeltaBeforePlace) {}
