package org.braretec.goatanticheat.check.combat.aimassist;

import org.braretec.goatanticheat.violation.ViolationManager;

/**
 * Combat: AimAssistRepeatedYaw
 *
 * Evidence Type J (repeated yaw delta evidence). On its own the confidence is capped at the
 * pipeline's solo cap for this evidence type.
 */
public class AimAssistRepeatedYaw extends AimAssistSoloCheck {

    public AimAssistRepeatedYaw(ViolationManager violationManager) {
        super("AimAssistRepeatedYaw", AimAssistEvidenceType.REPEATED_YAW, "J", violationManager);
    }
}
