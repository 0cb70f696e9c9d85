package org.braretec.goatanticheat.check.combat.aimassist;

import org.braretec.goatanticheat.violation.ViolationManager;

/**
 * Combat: AimAssistSmoothness
 *
 * Evidence Type B (residual-under-baseline smoothness evidence). On its own the confidence is capped at the
 * pipeline's solo cap for this evidence type.
 */
public class AimAssistSmoothness extends AimAssistSoloCheck {

    public AimAssistSmoothness(ViolationManager violationManager) {
        super("AimAssistSmoothness", AimAssistEvidenceType.SMOOTHNESS, "B", violationManager);
    }
}
