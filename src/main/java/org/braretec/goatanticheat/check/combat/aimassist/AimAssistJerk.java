package org.braretec.goatanticheat.check.combat.aimassist;

import org.braretec.goatanticheat.violation.ViolationManager;

/**
 * Combat: AimAssistJerk
 *
 * Evidence Type C (low yaw-jerk variance evidence). On its own the confidence is capped at the
 * pipeline's solo cap for this evidence type.
 */
public class AimAssistJerk extends AimAssistSoloCheck {

    public AimAssistJerk(ViolationManager violationManager) {
        super("AimAssistJerk", AimAssistEvidenceType.JERK, "C", violationManager);
    }
}
