package org.braretec.goatanticheat.check.combat.aimassist;

import org.braretec.goatanticheat.violation.ViolationManager;

/**
 * Combat: AimAssistGcd
 *
 * Evidence Type D (yaw-delta GCD evidence). On its own the confidence is capped at the
 * pipeline's solo cap for this evidence type.
 */
public class AimAssistGcd extends AimAssistSoloCheck {

    public AimAssistGcd(ViolationManager violationManager) {
        super("AimAssistGcd", AimAssistEvidenceType.GCD, "D", violationManager);
    }
}
