package org.braretec.goatanticheat.check.combat.aimassist;

import org.braretec.goatanticheat.violation.ViolationManager;

/**
 * Combat: AimAssistSustainedLock
 *
 * Evidence Type G (sustained moving-target lock evidence). On its own the confidence is capped at the
 * pipeline's solo cap for this evidence type.
 */
public class AimAssistSustainedLock extends AimAssistSoloCheck {

    public AimAssistSustainedLock(ViolationManager violationManager) {
        super("AimAssistSustainedLock", AimAssistEvidenceType.SUSTAINED_LOCK, "G", violationManager);
    }
}
