/*
 * Flags players who reposition in teleport-like jumps around fights. Damage events record the time
 * each player last attacked, and velocity events record when the server pushed a player. Packets
 * only go to ClientPacketTrace; they are judged on move, where packetCycleTracker runs first for
 * any non-skipped player. After that, a move is judged only if its player attacked recently and is
 * not exempt, riding or carrying momentum. Short jumps decay the buffer; jumps of 1.2 blocks or
 * more count toward confirmations before a flag. All timestamps come from nowMs, so the trackers
 * compare values from one clock.
 */
package org.braretec.goatanticheat.check.combat;

import com.comphenix.protocol.events.PacketEvent;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerVelocityEvent;
import org.braretec.goatanticheat.check.Check;
import org.braretec.goatanticheat.check.combat.killaura.ClientPacketTrace;
import org.braretec.goatanticheat.check.combat.killaura.CombatExempt;
import org.braretec.goatanticheat.check.combat.tpaura.CombatContextTracker;
import org.braretec.goatanticheat.check.combat.tpaura.JumpGeometry;
import org.braretec.goatanticheat.check.combat.tpaura.MomentumTracker;
import org.braretec.goatanticheat.check.combat.tpaura.PacketCycleTracker;
import org.braretec.goatanticheat.data.PlayerData;
import org.braretec.goatanticheat.violation.ViolationManager;

public class TPAura extends Check implements Listener
{
    /**
     * A horizontal jump of 1.19 blocks decays the buffer, while one of 1.5 blocks goes on to the
     * confirmation step.
     */
    private static final double SUSPICIOUS_JUMP_BLOCKS = 1.2;

    /**
     * Written by onCombatActivity and read by onMove; it is keyed by the attacking player, so the
     * attacker's own moves are judged.
     */
    private final CombatContextTracker combatContextTracker = new CombatContextTracker();

    public TPAura(ViolationManager violationManager)
    {
        super("TPAura", "Combat", violationManager);
    }

    @EventHandler
    public void onCombatActivity(EntityDamageByEntityEvent event)
    {
        // Cancelled hits and sweep damage spread from one swing are not recorded as attacks.
        if (event.isCancelled()) return;
        if (event.getCause() == EntityDamageEvent.DamageCause.ENTITY_SWEEP_ATTACK) return;

        long now = nowMs();
        if (event.getDamager() instanceof Player attacker)
        {
            combatContextTracker.recordAttacker(attacker.getUniqueId(), now);
        }
    }

    /**
     * Fed by every PlayerVelocityEvent so that server-applied pushes can excuse large moves in
     * onMove.
     */
    private final MomentumTracker momentumTracker = new MomentumTracker();

    @EventHandler
    public void onVelocity(PlayerVelocityEvent event)
    {
        momentumTracker.recordNow(event.getPlayer().getUniqueId(), nowMs());
    }

    private final PacketCycleTracker packetCycleTracker = new PacketCycleTracker();

    @Override
    public void onPacket(PacketEvent event, PlayerData data)
    {
        // Packets are only recorded here; the cycle judgment happens later in packetSignature on
        // each move.
        ClientPacketTrace.feed(event);
    }

    private void packetSignature(Player player)
    {
        // One advance may report several completed cycles, so flag is called once per reported
        // count, with the running total in the message.
        PacketCycleTracker.Result result = packetCycleTracker.advance(player, getConfirmationsNeeded());

        for (int i = 0; i < result.flagCount(); i++)
        {
            flag(player, "Type Packet", "đi xa >=3 block, đánh, rồi về đúng điểm xuất phát trong <25ms (chuỗi TPAura) x" + result.totalCycles());
        }
    }

    @Override
    public void onMove(PlayerMoveEvent event, PlayerData data)
    {
        Player player = event.getPlayer();
        UUID id = player.getUniqueId();

        // Runs before the combat-context gate, so the packet signature is checked even when the
        // player has not attacked recently.
        if (isEnabled() && !CombatExempt.skip(id))
        {
            packetSignature(player);
        }

        // Players with no recent attack are ignored without touching their buffer.
        if (!combatContextTracker.inCombatContext(id, nowMs())) return;

        if (data.isTeleportExempt()) return;
        if (CombatExempt.skip(id)) return;
        // Riding or recent momentum is treated as a legitimate cause of movement: the buffer
        // decays and the move is not judged.
        if (player.isInsideVehicle() || momentumTracker.recentMomentum(player, nowMs())) { vlTracker.decay(id, getBuffer()); return; }

        Location from = event.getFrom();
        Location to = event.getTo();
        double horizontalJump = JumpGeometry.horizontalJump(from, to);
        // A negative jump from JumpGeometry skips the move entirely, without decaying the buffer.
        if (horizontalJump < 0) return;

        if (horizontalJump < SUSPICIOUS_JUMP_BLOCKS) { vlTracker.decay(id, getBuffer()); return; }

        debugLog(player, String.format("horizontalJump=%.2f blocks while in combat context", horizontalJump));
        // A single long jump only logs; flagging waits until confirmationTracker has seen the
        // configured number of confirmations.
        if (confirmationTracker.recordAndCheck(id, getConfirmationsNeeded()))
        {
            flag(player, String.format("horizontalJump=%.2f blocks during active combat (repeated teleport-style repositioning)", horizontalJump));
        }
    }

    @Override
    public void clearData(UUID playerId)
    {
        // All three trackers are keyed by player UUID, so each is cleared here as well as the base
        // class state.
        super.clearData(playerId);
        combatContextTracker.clear(playerId);
        packetCycleTracker.clear(playerId);
        momentumTracker.clear(playerId);
    }

    /**
     * Returns milliseconds. It uses the monotonic clock, so values are only good
     * for comparing against each other.
     */
    private static long nowMs()
    {
        // Example: 5_250_000_000 ns divided by 1_000_000 gives 5250 ms, with the remainder
        // dropped.
        return System.nanoTime() / 1_000_000L;
    }
}
