package org.braretec.goatanticheat.check.combat.autocrystal.analyzer;

import org.braretec.goatanticheat.check.combat.autocrystal.AutoCrystalEvidenceType;
import org.braretec.goatanticheat.check.evidence.Evidence;

/**
 * Detecta placeToBreakMs impossível dado o estado de rede/servidor atual.
 *
 * O floor é a reação humana base mais o ping e uma compensação por TPS:
 *    tpsCompensation = (19 - tps) * 15ms abaixo de 19 TPS
 *    (ex: 15 TPS → +60ms de tolerância; 12 TPS → +105ms)
 */
public class PacketLatencyAnalyzer {

    // Floor base de reação humana
    private static final long BASE_HUMAN_REACTION_MS = 90L;

    /**
     * @param placeToBreakMs tempo entre setPlace e setBreak em milissegundos
     * @param ping           ping do jogador em ms
     * @param tps            TPS atual do servidor (usado para compensar lag do server)
     */
    public Evidence<AutoCrystalEvidenceType> analyze(long placeToBreakMs, int ping, double tps) {
        // Compensação de ping: adiciona o ping ao floor (negativo conta como 0)
        double pingCompensation = Math.max(0, ping);

        // Compensação por TPS do servidor: quanto mais baixo o TPS, maior a janela esperada.
        double tpsCompensation = 0;
        // At 19 TPS or above no tolerance is added.
        if (tps < 19.0) {
            tpsCompensation = (19.0 - tps) * 15.0; // ~15ms por ponto de TPS perdido
        }

        // Example: ping 50 at 15 TPS gives 90 + 50 + 60 = 200 ms.
        double floor = BASE_HUMAN_REACTION_MS + pingCompensation + tpsCompensation;

        double deficit = floor - placeToBreakMs;
        if (deficit <= 0.0) return null;

        // A 36 ms deficit gives 0.2. Deficits of 72 ms or more cap at 0.4.
        double confidence = Math.min(0.4, deficit / 180.0);
        // Deficits of 9 ms or less give 0.05 or lower and produce no evidence.
        if (confidence <= 0.05) return null;

        return new Evidence<>(AutoCrystalEvidenceType.PACKET_LATENCY, confidence, 0.8,
                String.format("placeToBreak=%dms floor=%.0fms ping=%d tps=%.1f",
                        placeToBreakMs, floor, ping, tps));
    }
}
