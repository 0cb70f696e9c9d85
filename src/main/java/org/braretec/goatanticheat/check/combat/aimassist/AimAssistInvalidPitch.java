package org.braretec.goatanticheat.check.combat.aimassist;

import org.braretec.goatanticheat.violation.ViolationManager;

/**
 * Combat: AimAssistInvalidPitch
 *
 * Evidence Type H (oversized pitch step evidence). On its own the confidence is capped at the
 * pipeline's solo cap for this evidence type.
 */
public class AimAssistInvalidPitch extends AimAssistSoloCheck {

    public AimAssistInvalidPitch(ViolationManager violationManager) {
        super("AimAssistInvalidPitch", AimAssistEvidenceType.INVALID_PITCH, "H", violationManager);
    }
}
