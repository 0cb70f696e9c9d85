/*
 * Counts new events in a player's recent packet trace whose preOrphanSwing flag is set and which
 * push the per-player ConfirmationTracker to its target. The per-player time of the newest
 * processed event stops an event from being counted again on a later call.
 */
package org.braretec.goatanticheat.check.combat.hitbox;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.braretec.goatanticheat.check.ConfirmationTracker;
import org.braretec.goatanticheat.check.combat.killaura.ClientPacketTrace;
import org.braretec.goatanticheat.check.combat.killaura.CombatExempt;

public final class PacketSwingSignatureTracker {

    private static final int PACKET_CONFIRMATIONS = 4;

    private final ConfirmationTracker swingBeforeConfirm = new ConfirmationTracker();
    private final Map<UUID, Long> lastPacketEventNs = new ConcurrentHashMap<>();

    public int advance(Player player, int confirmationsNeeded) {
        UUID id = player.getUniqueId();

        // Returns before the timestamp moves, so events seen while the network is unstable can
        // still be counted later if they stay in the last 24.
        if (CombatExempt.networkUnstable(player)) return 0;

        ClientPacketTrace.Attack[] events =
                ClientPacketTrace.distinctAttackEvents(ClientPacketTrace.attacks(id, 24));
        // Long.MIN_VALUE as the default lets every event through on the first call.
        long last = lastPacketEventNs.getOrDefault(id, Long.MIN_VALUE);
        long newest = last;
        int flagCount = 0;

        // only events newer than the last processed one are counted
        for (ClientPacketTrace.Attack a : events) {
            if (a.tNs() <= last) continue;

            if (a.tNs() > newest) newest = a.tNs();

            if (a.preOrphanSwing()
                    && swingBeforeConfirm.recordAndCheck(id, Math.max(PACKET_CONFIRMATIONS, confirmationsNeeded))) {
                flagCount++;
            }
        }
        if (newest != last) lastPacketEventNs.put(id, newest);
        return flagCount;
    }

    public void clear(UUID id) {
        swingBeforeConfirm.clear(id);
        lastPacketEventNs.remove(id);
    }
}
