/*
 * Works like the other aim-assist checks but reads only the yaw-acceleration evidence from the
 * shared pipeline. It caps that confidence at the type's solo cap and applies sensitivity under
 * "P" before feeding the violation tracker. A flag is raised when the tracker reaches the
 * threshold, and moves without this evidence decay it.
 */
package org.braretec.goatanticheat.check.combat.aimassist;

import java.util.Map;
import java.util.UUID;

import org.bukkit.event.player.PlayerMoveEvent;
import org.braretec.goatanticheat.check.Check;
import org.braretec.goatanticheat.check.evidence.Evidence;
import org.braretec.goatanticheat.data.PlayerData;
import org.braretec.goatanticheat.violation.ViolationManager;

/**
 * Combat: AimAssistYawAccel
 *
 * Evidence Type P (yaw acceleration evidence). On its own the confidence is
 * capped at the pipeline's solo cap for this evidence type.
 */
public class AimAssistYawAccel extends Check {

    public AimAssistYawAccel(ViolationManager violationManager) {
        super("AimAssistYawAccel", "Combat", violationManager);
    }

    @Override
    public void onMove(PlayerMoveEvent event, PlayerData data) {
        if (!isEnabled()) return;
        UUID id = event.getPlayer().getUniqueId();
        Map<AimAssistEvidenceType, Evidence<AimAssistEvidenceType>> all =
                AimAssistPipeline.get().evaluate(event, data);
        Evidence<AimAssistEvidenceType> ev = all.get(AimAssistEvidenceType.YAW_ACCEL);
        // An absent entry means no yaw-acceleration evidence this move, so the level decays by the
        // buffer.
        if (ev == null) { vlTracker.decay(id, getBuffer()); return; }
        // Evidence can add at most the solo cap per move before sensitivity.
        double capped = Math.min(ev.getConfidence(), AimAssistPipeline.soloCap(AimAssistEvidenceType.YAW_ACCEL));
        double confidence = applySensitivity("P", capped);
        vlTracker.addViolation(id, confidence, 0.0, 1.5, 5.0);
        if (vlTracker.checkAndReset(id, getThreshold())) {
            flag(event.getPlayer(), "Type P", ev.getReason()
                    + String.format(" (confidence=%.2f, capped from EvidenceEngine's old solo cap)", confidence));
        }
    }

    /**
     * Clears this check's tracker and the shared pipeline's per-player state together.
     */
    @Override
    public void clearData(UUID playerId) { super.clearData(playerId); AimAssistPipeline.get().clearData(playerId); }
}
