/*
 * Spots interact packets that break the pattern a normal client sends, per player. advance reads
 * up to 40 fresh attack-trace entries and skips any at or before the player's stored newest
 * timestamp. Each new INTERACT is tested either as a burst across several entities or for an
 * INTERACT_AT on the same entity just before it. Each test feeds its own confirmation tracker, and
 * a message is returned only when that tracker reports enough hits.
 */
package org.braretec.goatanticheat.check.combat.multiinteract;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.braretec.goatanticheat.check.ConfirmationTracker;
import org.braretec.goatanticheat.check.combat.killaura.ClientPacketTrace;
import org.braretec.goatanticheat.check.combat.killaura.CombatExempt;
import org.braretec.goatanticheat.check.combat.killaura.TraceCursor;

public final class PacketSignatureTracker {
    /**
     * 20 ms in nanoseconds: an INTERACT_AT further back than this does not count as the INTERACT's
     * pair.
     */
    private static final long PAIR_GAP_NS = 20_000_000L;
    /**
     * Floor for orphan confirmations; a larger confirmationsNeeded from the caller still wins
     * through Math.max.
     */
    private static final int ORPHAN_CONFIRMATIONS = 4;

    private final TraceCursor traceCursor = new TraceCursor();
    private final ConfirmationTracker distinctConfirm = new ConfirmationTracker();
    private final ConfirmationTracker orphanConfirm = new ConfirmationTracker();
    private final Map<UUID, Long> lastPacketNs = new ConcurrentHashMap<>();

    public List<String> advance(Player player, int confirmationsNeeded) {
        List<String> messages = new ArrayList<>();
        UUID id = player.getUniqueId();
        ClientPacketTrace.Attack[] raw = traceCursor.freshRaw(id, 40);
        if (raw == null) return messages;

        if (CombatExempt.networkUnstable(player)) return messages;
        // Long.MIN_VALUE means nothing has been processed yet, so on the first call every entry
        // counts as new.
        long last = lastPacketNs.getOrDefault(id, Long.MIN_VALUE);
        long newest = last;

        for (int i = 0; i < raw.length; i++) {
            ClientPacketTrace.Attack a = raw[i];
            // Only packets newer than the last processed one.
            if (a.tNs() <= last) continue;
            if (a.tNs() > newest) newest = a.tNs();
            if (a.kind() != ClientPacketTrace.KIND_INTERACT) continue;

            // A burst across two or more entities is judged on its own, skips the pairing test,
            // and needs at least two confirmations.
            if (a.burstDistinct() >= 2 && a.gapPrevUseNs() <= ClientPacketTrace.BURST_GAP_NS) {
                if (distinctConfirm.recordAndCheck(id, Math.max(2, confirmationsNeeded))) {
                    messages.add("INTERACT tới " + a.burstDistinct() + " entity khác nhau trong <6ms (client MultiInteract)");
                }
                continue;
            }

            // The first entry has no predecessor in this batch, so it is never tested for pairing;
            // the predecessor may be an entry already processed on an earlier call.
            if (i == 0) continue;
            ClientPacketTrace.Attack prev = raw[i - 1];
            // INTERACT_AT on the same entity just before
            boolean paired = prev.kind() == ClientPacketTrace.KIND_INTERACT_AT
                    && prev.entityId() == a.entityId() && (a.tNs() - prev.tNs()) <= PAIR_GAP_NS;
            if (!paired && orphanConfirm.recordAndCheck(id, Math.max(ORPHAN_CONFIRMATIONS, confirmationsNeeded))) {
                messages.add("INTERACT không có INTERACT_AT cùng entity ngay trước (vanilla luôn gửi INTERACT_AT trước) x" + ORPHAN_CONFIRMATIONS);
            }
        }
        // The stored timestamp advances over non-INTERACT entries too, so the next call skips
        // everything up to the newest timestamp seen.
        if (newest != last) lastPacketNs.put(id, newest);
        return messages;
    }

    public void clear(UUID id) { traceCursor.clear(id); distinctConfirm.clear(id); orphanConfirm.clear(id); lastPacketNs.remove(id); }
}
