package org.braretec.goatanticheat.check.combat.aimassist;

import org.braretec.goatanticheat.violation.ViolationManager;

/**
 * Combat: AimAssistGcdBypass
 *
 * Evidence Type F (noise-obscured GCD grid evidence). On its own the confidence is capped at the
 * pipeline's solo cap for this evidence type.
 */
public class AimAssistGcdBypass extends AimAssistSoloCheck {

    public AimAssistGcdBypass(ViolationManager violationManager) {
        super("AimAssistGcdBypass", AimAssistEvidenceType.GCD_BYPASS, "F", violationManager);
    }
}
