package org.braretec.goatanticheat.check.combat.aimassist;

import java.util.UUID;

import org.bukkit.event.player.PlayerMoveEvent;
import org.braretec.goatanticheat.check.Check;
import org.braretec.goatanticheat.check.evidence.Evidence;
import org.braretec.goatanticheat.data.PlayerData;
import org.braretec.goatanticheat.violation.ViolationManager;

/**
 * Shared body of the single-evidence AimAssist checks: reads one evidence type from the
 * pipeline, caps it at the pipeline's solo cap, scales it by the type sensitivity and feeds
 * the VL tracker, the same way AimAssistTemporalReaction and AimAssistYawAccel do.
 */
abstract class AimAssistSoloCheck extends Check {

    private final AimAssistEvidenceType evidenceType;
    private final String typeKey;

    AimAssistSoloCheck(String name, AimAssistEvidenceType evidenceType, String typeKey,
                       ViolationManager violationManager) {
        super(name, "Combat", violationManager);
        this.evidenceType = evidenceType;
        this.typeKey = typeKey;
    }

    @Override
    public void onMove(PlayerMoveEvent event, PlayerData data) {
        if (!isEnabled()) return;
        UUID id = event.getPlayer().getUniqueId();
        Evidence<AimAssistEvidenceType> ev = AimAssistPipeline.get().evaluate(event, data).get(evidenceType);
        // Không có bằng chứng tick này: giảm VL theo buffer thay vì cộng thêm.
        if (ev == null) { vlTracker.decay(id, getBuffer()); return; }
        // Solo cap được áp trước khi nhân độ nhạy.
        double capped = Math.min(ev.getConfidence(), AimAssistPipeline.soloCap(evidenceType));
        double confidence = applySensitivity(typeKey, capped);
        vlTracker.addViolation(id, confidence, 0.0, 1.5, 5.0);
        if (vlTracker.checkAndReset(id, getThreshold())) {
            flag(event.getPlayer(), "Type " + typeKey, ev.getReason()
                    + String.format(" (confidence=%.2f, capped from EvidenceEngine's old solo cap)", confidence));
        }
    }

    @Override
    public void clearData(UUID playerId) { super.clearData(playerId); AimAssistPipeline.get().clearData(playerId); }
}
