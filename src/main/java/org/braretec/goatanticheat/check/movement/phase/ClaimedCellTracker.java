package org.braretec.goatanticheat.check.movement.phase;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stateful helper: tracks a per-player "claimed cell" — integer block coordinates we've acknowledged
 * this player as occupying — so movement between cells can be detected.
 */
public final class ClaimedCellTracker {

    private final Map<UUID, long[]> claimedCell = new ConcurrentHashMap<>();

    /**
     * Returns true when the player is now in a different block cell than the last recorded one (or no
     * cell was recorded yet), and updates the stored cell.
     */
    public boolean recordAndChanged(final UUID id, final double x, final double y, final double z) {
        // floor rather than a cast, so negative coordinates land in the right cell: x = -0.3 gives
        // cell -1, where (long) -0.3 would give 0.
        long[] cell = new long[]{(long) Math.floor(x), (long) Math.floor(y), (long) Math.floor(z)};
        // The new cell is stored even when unchanged; put hands back the previous one for the
        // comparison.
        long[] last = claimedCell.put(id, cell);
        return last == null
                || last[0] != cell[0] || last[1] != cell[1] || last[2] != cell[2];
    }

    public void remove(final UUID id) {
        claimedCell.remove(id);
    }
}
