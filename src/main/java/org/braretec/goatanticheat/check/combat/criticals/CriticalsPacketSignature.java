/*
 * Finds the Criticals packet pattern by feeding every packet into the shared ClientPacketTrace
 * and, on evaluate, reading recent attack entries through a per-player TraceCursor. Entries
 * flagged with a crit pair count toward a confirmation tracker, and each confirmed one adds a
 * message. A per-player newest timestamp keeps entries from being handled twice, so onPacket must
 * feed packets before evaluate can see them.
 */
package org.braretec.goatanticheat.check.combat.criticals;

import com.comphenix.protocol.events.PacketEvent;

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

/**
 * Phát hiện mẫu packet Criticals: cặp POS onGround=false ngay trước USE_ENTITY.
 */
public final class CriticalsPacketSignature {

    /**
     * Floor for the threshold: with confirmationsNeeded 2 the tracker still gets max(3, 2) = 3.
     */
    private static final int PACKET_CRIT_CONFIRMATIONS = 3;

    private final TraceCursor traceCursor = new TraceCursor();
    private final ConfirmationTracker packetCritConfirm = new ConfirmationTracker();
    private final Map<UUID, Long> lastPacketCritNs = new ConcurrentHashMap<>();

    public void onPacket(final PacketEvent event) {
        ClientPacketTrace.feed(event);
    }

    public List<String> evaluate(final Player player, final int confirmationsNeeded) {
        final List<String> flags = new ArrayList<>(0);
        final UUID id = player.getUniqueId();
        if (CombatExempt.networkUnstable(player)) {
            // Vẫn tiến cursor để bỏ qua các gói nhận trong lúc mạng không ổn định.
            traceCursor.fresh(id, 24);
            return flags;
        }

        final var events = traceCursor.fresh(id, 24);
        if (events == null) {
            return flags;
        }

        // Long.MIN_VALUE lets the first evaluation accept every entry, since any timestamp is
        // greater.
        long last = lastPacketCritNs.getOrDefault(id, Long.MIN_VALUE);
        long newest = last;

        for (final var attack : events) {
            // Entries at or before the last stored timestamp were handled by an earlier call and
            // are skipped.
            if (attack.tNs() <= last) {
                continue;
            }
            if (attack.tNs() > newest) {
                newest = attack.tNs();
            }

            // A critPair of 0 means no pair; 1 selects the 0.0625 message and any other value the
            // 0.010 one.
            if (attack.critPair() == 0) {
                continue;
            }

            if (packetCritConfirm.recordAndCheck(id, Math.max(PACKET_CRIT_CONFIRMATIONS, confirmationsNeeded))) {
                final String shape = attack.critPair() == 1
                        ? "c\u1eb7p POS +0.0625/-0.0625"
                        : "c\u1eb7p POS +0.010/-0.010";
                flags.add(shape + " onGround=false liền ngay trước USE_ENTITY (Criticals packet/mini - vanilla không có mẫu này)");
            }
        }

        // The map is written only when a newer entry appeared, so an empty or fully old batch
        // leaves it unchanged.
        if (newest != last) {
            lastPacketCritNs.put(id, newest);
        }
        return flags;
    }

    public void clear(final UUID id) {
        packetCritConfirm.clear(id);
        traceCursor.clear(id);
        lastPacketCritNs.remove(id);
        // This also drops the player's entries from the shared trace, not just this class's state.
        ClientPacketTrace.clear(id);
    }
}
