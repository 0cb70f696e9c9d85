package org.braretec.goatanticheat.check.combat.macekill;

import org.braretec.goatanticheat.data.PlayerData;

public final class SpikeDetector {
    private SpikeDetector() {}

    /**
     * True if a fabricated spike appears in the recent movement history (within {@code windowMs}):
     * either a single snapshot with deltaY at or above {@code spikeUpSingle} or at or below
     * {@code spikeDownSingle}, or a downward step of at least {@code roundTripMinStep} preceded,
     * within {@code roundTripMaxSnapshots} snapshots, by an upward step of at least that size
     * such that the summed deltaY returns to within {@code roundTripReturnTolerance} of zero.
     */
    public static boolean hasFabricatedSpike(PlayerData data, long windowMs, double spikeUpSingle,
            double spikeDownSingle, double roundTripMinStep, double roundTripReturnTolerance, int roundTripMaxSnapshots) {
        PlayerData.MovementSnapshot[] h = data.getMovementHistory();
        long now = System.currentTimeMillis();
        // Walks newest to oldest. History is assumed to be in time order, so the first snapshot
        // outside the window ends the scan.
        for (int i = h.length - 1; i >= 0; i--) {
            PlayerData.MovementSnapshot s = h[i];
            if (now - s.timestamp() > windowMs) break;

            // spikeDownSingle is tested with <=, so it acts as a negative threshold.
            if (s.deltaY() >= spikeUpSingle || s.deltaY() <= spikeDownSingle) return true;

            if (s.deltaY() <= -roundTripMinStep) {
                double sum = s.deltaY();
                // Looks back at most roundTripMaxSnapshots earlier entries. The sum includes every
                // step in between: +0.6 then -0.6 sums to 0 and matches.
                for (int j = i - 1; j >= 0 && j >= i - roundTripMaxSnapshots; j--) {
                    PlayerData.MovementSnapshot u = h[j];
                    if (now - u.timestamp() > windowMs) break;
                    sum += u.deltaY();
                    // The upward step must reach roundTripMinStep in one snapshot. A gradual rise
                    // over several snapshots never matches.
                    if (u.deltaY() >= roundTripMinStep && Math.abs(sum) <= roundTripReturnTolerance) return true;
                }
            }
        }
        return false;
    }
}
