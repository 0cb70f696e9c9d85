package org.braretec.goatanticheat.check.combat.noswing;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.braretec.goatanticheat.check.ConfirmationTracker;
import org.braretec.goatanticheat.check.combat.killaura.ClientPacketTrace;
import org.braretec.goatanticheat.check.combat.killaura.CombatExempt;

/**
 * The packet path: reads the ClientPacketTrace attack events and their
 * swing-matched verdicts, and counts consecutive attacks without a matching
 * swing.
 *
 * <p>An attack is treated as settled only once {@link #PACKET_SETTLE_NS} has
 * elapsed since it arrived, since its swing may still be on its way.
 */
public final class PacketSwingTracker {
    /** How long an attack must age before its matching swing is presumed absent. */
    private static final long PACKET_SETTLE_NS = 350_000_000L;
    /** Consecutive unswung attacks required before the packet path can fire. */
    private static final int PACKET_RUN = 6;
    /** Minimum confirmations required to raise a flag. */
    private static final int PACKET_CONFIRMATIONS = 3;

    private final ConfirmationTracker packetConfirm = new ConfirmationTracker();

    /** Per-player packet NoSwing progress: `long[]{lastSettledTime, runStreak, lastBatchSeq}`. */
    private final Map<UUID, long[]> packetState = new ConcurrentHashMap<>();

    /**
     * Packet-path NoSwing. Reads the attack events ClientPacketTrace captured
     * and applies their swing-matched verdicts onto the per-player streak state.
     * Returns the streak lengths that should raise an alert.
     */
    public List<Long> advance(Player player, int confirmationsNeeded) {
        final UUID id = player.getUniqueId();
        final List<Long> flaggableRuns = new ArrayList<>();
        long seq = ClientPacketTrace.attackSeq(id);
        if (seq == 0) return flaggableRuns;
        // ps[2] = last attack seq processed.
        long[] ps = packetState.computeIfAbsent(id, k -> new long[]{Long.MIN_VALUE, 0, -1});
        if (ps[2] == seq) return flaggableRuns;  // no new attacks
        // Streak state is left untouched so it resumes intact once the network settles.
        if (CombatExempt.networkUnstable(player)) return flaggableRuns;

        ClientPacketTrace.Attack[] events = ClientPacketTrace.distinctAttackEvents(ClientPacketTrace.attacks(id, 24));
        long now = System.nanoTime();
        boolean allSettled = true;
        for (ClientPacketTrace.Attack ev : events) {
            if (now - ev.tNs() < PACKET_SETTLE_NS) {
                // A matching swing may still be on its way -- leave this
                // attack (and everything after it) for a future run.
                allSettled = false;
                break;
            }
            if (ev.tNs() > ps[0]) {
                ps[0] = ev.tNs();
                if (ev.swingMatched()) {
                    ps[1] = 0;
                    packetConfirm.clear(id);
                } else {
                    ps[1] += 1;
                    if (ps[1] >= PACKET_RUN
                            && packetConfirm.recordAndCheck(id, Math.max(PACKET_CONFIRMATIONS, confirmationsNeeded))) {
                        flaggableRuns.add(ps[1]);
                    }
                }
            }
        }
        // Advance the batch baseline only once every event is settled, so an
        // unsettled tail is re-read on the next run.
        if (allSettled) {
            ps[2] = seq;
        }
        return flaggableRuns;
    }

    public void clear(UUID playerId) {
        packetState.remove(playerId);
        packetConfirm.clear(playerId);
    }
}
