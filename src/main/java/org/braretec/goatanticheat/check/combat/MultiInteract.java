/*
 * Flags players whose attacks reach two or more distinct entity ids within a 40 ms window, and
 * separately reports every message the packet-signature tracker yields for incoming packets.
 * Damage events go through onAttack, which counts targets per player in the same-tick tracker and
 * needs the inherited confirmation tracker to agree before flagging. Packets go through onPacket,
 * which feeds the shared client trace before any enabled or exemption test. clearData drops both
 * trackers' per-player state along with the base class state.
 */
package org.braretec.goatanticheat.check.combat;

import com.comphenix.protocol.events.PacketEvent;

import java.util.UUID;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.braretec.goatanticheat.check.Check;
import org.braretec.goatanticheat.check.combat.killaura.ClientPacketTrace;
import org.braretec.goatanticheat.check.combat.killaura.CombatExempt;
import org.braretec.goatanticheat.check.combat.multiinteract.PacketSignatureTracker;
import org.braretec.goatanticheat.check.combat.multiinteract.SameTickTargetTracker;
import org.braretec.goatanticheat.data.PlayerData;
import org.braretec.goatanticheat.violation.ViolationManager;

public class MultiInteract extends Check implements Listener {
    private final SameTickTargetTracker sameTickTargetTracker = new SameTickTargetTracker();
    private final PacketSignatureTracker packetSignatureTracker = new PacketSignatureTracker();

    public MultiInteract(ViolationManager violationManager) {
        super("MultiAura", "Combat", violationManager);
    }

    @Override
    public void onPacket(PacketEvent event, PlayerData data) {

        // Because this runs before the enabled check, the shared trace receives every packet even
        // while this check is disabled.
        ClientPacketTrace.feed(event);

        if (!isEnabled())
            return;

        Player player = event.getPlayer();
        if (player == null || CombatExempt.skip(player.getUniqueId()))
            return;

        packetSignature(player);
    }

    private void packetSignature(Player player) {
        // Each string the tracker returns becomes its own flag, so one packet can produce several
        // flags or none.
        for (String message : packetSignatureTracker.advance(player, getConfirmationsNeeded())) {
            flag(player, "Type Packet", message);
        }
    }

    @EventHandler
    public void onAttack(EntityDamageByEntityEvent event) {
        if (!isEnabled())
            return;

        if (event.isCancelled())
            return;

        // Sweep damage is ignored so the splash hits of one sword swing are not counted as
        // separate targets.
        if (event.getCause() == EntityDamageEvent.DamageCause.ENTITY_SWEEP_ATTACK)
            return;

        if (!(event.getDamager() instanceof Player player))
            return;

        Entity target = event.getEntity();

        UUID id = player.getUniqueId();
        long now = nowMs();

        // The window is 40 ms, just under one 50 ms tick at 20 TPS.
        int distinctTargets = sameTickTargetTracker.addAndCount(id, now, target.getEntityId(), 40L);
        // A count of two or more is one confirmation attempt; a flag is raised only when the
        // confirmation tracker reports the needed number of confirmations.
        if (distinctTargets >= 2) {
            if (confirmationTracker.recordAndCheck(id, getConfirmationsNeeded())) {
                flag(player, "multiple distinct targets attacked within ~1 tick: " + distinctTargets);
            }
            // The window is cleared whether or not a flag was raised.
            sameTickTargetTracker.clearCurrentWindow(id);
        }
    }

    @Override
    public void clearData(UUID playerId) {
        super.clearData(playerId);
        sameTickTargetTracker.clear(playerId);
        packetSignatureTracker.clear(playerId);
    }

    // Monotonic clock, in milliseconds.
    private static long nowMs() {
        // Integer division truncates, e.g. 1,234,567,890 ns becomes 1234 ms.
        return System.nanoTime() / 1_000_000L;
    }
}
