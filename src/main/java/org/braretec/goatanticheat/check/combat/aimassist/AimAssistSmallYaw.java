package org.braretec.goatanticheat.check.combat.aimassist;

import org.braretec.goatanticheat.violation.ViolationManager;

/**
 * Combat: AimAssistSmallYaw
 *
 * Evidence Type M (tiny yaw step share evidence). On its own the confidence is capped at the
 * pipeline's solo cap for this evidence type.
 */
public class AimAssistSmallYaw extends AimAssistSoloCheck {

    public AimAssistSmallYaw(ViolationManager violationManager) {
        super("AimAssistSmallYaw", AimAssistEvidenceType.SMALL_YAW, "M", violationManager);
    }
}
