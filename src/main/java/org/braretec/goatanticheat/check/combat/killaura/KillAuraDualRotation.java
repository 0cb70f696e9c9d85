/*
 * Flags players whose packet trace shows that most rotation samples paired a separate look packet
 * with a movement packet in the same tick. On each move it judges a trace at most once, using its
 * sequence number. It proceeds only if the player's latest traced attack is at most 4 seconds old
 * and the trace holds at least 16 samples. The ratio itself, after sensitivity, is the confidence
 * passed to the violation tracker.
 */
package org.braretec.goatanticheat.check.combat.killaura;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.braretec.goatanticheat.check.Check;
import org.braretec.goatanticheat.data.PlayerData;
import org.braretec.goatanticheat.violation.ViolationManager;

public class KillAuraDualRotation extends Check implements Listener {

    private static final int DUAL_MIN_SAMPLES = 16;
    private static final double DUAL_MIN_RATIO = 0.85;

    /**
     * Type X: flags a client that sends separate LOOK packets alongside its movement packets
     * in the same tick, judged by the ratio reported by the packet trace.
     */
    public KillAuraDualRotation(final ViolationManager vm) { super("KillAuraDualRotation", "Combat", vm); }

    @Override
    public void onMove(final PlayerMoveEvent event, final PlayerData data) {
        if (!isEnabled()) return;
        final Player player = event.getPlayer();
        if (CombatExempt.skip(player.getUniqueId())) return;
        final UUID id = player.getUniqueId();
        final long seq = ClientPacketTrace.dualSeq(id);
        final Long seen = dualSeqSeen.put(id, seq);
        // The sequence is recorded before this check, so a trace skipped below is not revisited.
        if (seq == 0 || (seen != null && seen == seq)) return; // same poll, not a fresh trace
        if (CombatExempt.networkUnstable(player)) return;

        // Only judged while the player attacked within the last 4 seconds.
        final var recent = ClientPacketTrace.attacks(id, 1);
        if (recent.length == 0) return;
        // Attack timestamps are compared to System.nanoTime, so 4_000_000_000 here means four
        // seconds.
        if ((System.nanoTime() - recent[recent.length - 1].tNs()) > 4_000_000_000L) return;

        // st[0] is the count of paired look packets and st[1] the total samples, as the ratio and
        // report use them.
        final int[] st = ClientPacketTrace.dualStats(id);
        if (st[1] < DUAL_MIN_SAMPLES) return;
        final double ratio = (double) st[0] / st[1];
        if (ratio < DUAL_MIN_RATIO) return;
        final double confidence = applySensitivity("X", ratio);
        if (confidence < 0.2) return;
        // Example: confidence 0.9 gives a gain of 0.6 + 0.8*0.9 = 1.32.
        final double gain = 0.6 + 0.7999999999999999 * Math.min(1.0, confidence);
        vlTracker.addViolation(id, confidence, 0.2, gain, gain);
        if (vlTracker.checkAndReset(id, getThreshold())) {
            final String detail = String.format(
                    "%d/%d gói LOOK riêng dính sát gói di chuyển cùng nhịp", st[0], st[1]);
            flag(player, detail);
            debugLog(player, "Type X dual-rotation: " + detail);
        }
    }

    @Override
    public void clearData(final UUID playerId) {
        super.clearData(playerId);
        dualSeqSeen.remove(playerId);
    }

    /**
     * Last dual-rotation trace sequence judged per player.
     */
    private final Map<UUID, Long> dualSeqSeen = new ConcurrentHashMap<>();
}
