package org.braretec.goatanticheat.check.combat.aimassist;

import org.braretec.goatanticheat.violation.ViolationManager;

/**
 * Combat: AimAssistLargeYaw
 *
 * Evidence Type L (very large yaw step evidence). On its own the confidence is capped at the
 * pipeline's solo cap for this evidence type.
 */
public class AimAssistLargeYaw extends AimAssistSoloCheck {

    public AimAssistLargeYaw(ViolationManager violationManager) {
        super("AimAssistLargeYaw", AimAssistEvidenceType.LARGE_YAW, "L", violationManager);
    }
}
