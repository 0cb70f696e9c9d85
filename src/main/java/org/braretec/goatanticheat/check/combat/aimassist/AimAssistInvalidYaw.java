package org.braretec.goatanticheat.check.combat.aimassist;

import org.braretec.goatanticheat.violation.ViolationManager;

/**
 * Combat: AimAssistInvalidYaw
 *
 * Evidence Type I (oversized yaw step evidence). On its own the confidence is capped at the
 * pipeline's solo cap for this evidence type.
 */
public class AimAssistInvalidYaw extends AimAssistSoloCheck {

    public AimAssistInvalidYaw(ViolationManager violationManager) {
        super("AimAssistInvalidYaw", AimAssistEvidenceType.INVALID_YAW, "I", violationManager);
    }
}
