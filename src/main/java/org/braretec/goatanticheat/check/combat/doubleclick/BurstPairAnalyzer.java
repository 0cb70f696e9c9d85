/*
 * Counts attack bursts in a packet trace and how many bursts hold at least one attack marked
 * pairedPrev. Non-attack events are skipped, and each burst is identified by the index of its
 * first attack.
 */
package org.braretec.goatanticheat.check.combat.doubleclick;

import org.braretec.goatanticheat.check.combat.killaura.ClientPacketTrace;

public final class BurstPairAnalyzer {

    public record Result(int bursts, int paired) {}

    private BurstPairAnalyzer() {}

    public static Result analyze(ClientPacketTrace.Attack[] raw) {
        int bursts = 0, paired = 0;
        // Indexed by each burst's start position, so several paired attacks in one burst still
        // count once.
        boolean[] burstHasPair = new boolean[raw.length];
        int cur = -1;

        for (int i = 0; i < raw.length; i++) {
            ClientPacketTrace.Attack a = raw[i];
            if (!a.isAttack()) continue;

            // a gap of more than 6 ms starts a new burst
            if (a.gapPrevUseNs() > ClientPacketTrace.BURST_GAP_NS || cur < 0) {
                // Because of the cur < 0 test, the first attack seen always opens a burst.
                cur = i;
                bursts++;
            }
            if (a.pairedPrev() && cur >= 0) {
                burstHasPair[cur] = true;
            }
        }

        for (int i = 0; i < raw.length; i++) {
            if (burstHasPair[i]) paired++;
        }
        return new Result(bursts, paired);
    }
}
