package org.braretec.goatanticheat.check.combat.aimassist;

import org.braretec.goatanticheat.violation.ViolationManager;

/**
 * Combat: AimAssistSmallPitch
 *
 * Evidence Type N (tiny pitch step share evidence). On its own the confidence is capped at the
 * pipeline's solo cap for this evidence type.
 */
public class AimAssistSmallPitch extends AimAssistSoloCheck {

    public AimAssistSmallPitch(ViolationManager violationManager) {
        super("AimAssistSmallPitch", AimAssistEvidenceType.SMALL_PITCH, "N", violationManager);
    }
}
