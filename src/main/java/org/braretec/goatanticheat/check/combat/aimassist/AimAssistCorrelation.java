package org.braretec.goatanticheat.check.combat.aimassist;

import org.braretec.goatanticheat.violation.ViolationManager;

/**
 * Combat: AimAssistCorrelation
 *
 * Evidence Type A (target/player angle-delta correlation evidence). On its own the confidence is capped at the
 * pipeline's solo cap for this evidence type.
 */
public class AimAssistCorrelation extends AimAssistSoloCheck {

    public AimAssistCorrelation(ViolationManager violationManager) {
        super("AimAssistCorrelation", AimAssistEvidenceType.CORRELATION, "A", violationManager);
    }
}
