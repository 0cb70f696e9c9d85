/*
 * Checks whether a player's attacks fall into a rigid rhythm that matches the attack-cooldown
 * ready time, using attack timestamps from the client packet trace. Move and attack events both
 * call evaluate. evaluate acts once per new trace sequence number and reads up to 40 distinct
 * attacks. It keeps only the intervals of the last click run and measures what share of the newest
 * intervals lies within 25 ms of the ready time. A share of at least 0.8 becomes a confidence for
 * the violation tracker; traceSeqSeen holds the last judged sequence for each player.
 */
package org.braretec.goatanticheat.check.combat.killaura;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.braretec.goatanticheat.check.Check;
import org.braretec.goatanticheat.check.combat.SelfDamageCauses;
import org.braretec.goatanticheat.data.PlayerData;
import org.braretec.goatanticheat.violation.ViolationManager;

public class KillAuraCadence extends Check implements Listener {

    /**
     * Half-width of the band around ready*50 ms that an interval must fall in to count as locked.
     */
    private static final double CADENCE_TOLERANCE_MS = 25;

    public KillAuraCadence(final ViolationManager vm) { super("KillAuraCadence", "Combat", vm); }

    /**
     * Move events let a new trace be judged between hits; the sequence check in evaluate stops a
     * trace from being judged twice.
     */
    @Override
    public void onMove(final PlayerMoveEvent event, final PlayerData data) {
        if (!isEnabled()) return;
        final Player player = event.getPlayer();
        if (CombatExempt.skip(player.getUniqueId())) return;
        evaluate(player, player.getUniqueId());
    }

    @EventHandler
    public void onAttack(final EntityDamageByEntityEvent event) {
        if (!isEnabled() || event.isCancelled()) return;
        // Sweep splash damage is not a separate attack.
        if (event.getCause() == EntityDamageEvent.DamageCause.ENTITY_SWEEP_ATTACK) {
            return;
        }
        // Self-inflicted damage is not an attack.
        if (SelfDamageCauses.isSelfInflicted(event.getCause())) return;
        if (!(event.getDamager() instanceof Player player)) return;
        if (!(event.getEntity() instanceof LivingEntity)) return;
        final UUID id = player.getUniqueId();
        if (CombatExempt.skip(id)) return;
        evaluate(player, id);
    }

    /**
     * Evaluates the cadence heuristic once per new attack trace; runs from both move and
     * attack events.
     */
    private void evaluate(final Player player, final UUID id) {
        // Key on the trace's sequence number so each new trace is judged once.
        final long seq = ClientPacketTrace.attackSeq(id);
        // The sequence is stored before any check, so a trace skipped for an unstable network or
        // too few attacks is never judged later.
        final Long seen = traceSeqSeen.put(id, seq);
        if (seq == 0 || (seen != null && seen == seq)) return;
        if (CombatExempt.networkUnstable(player)) return;

        final var events = ClientPacketTrace
                .distinctAttackEvents(
                ClientPacketTrace.attacks(id, 40));
        // Eleven attacks give ten intervals, the minimum fullCooldownLock accepts; a gap over 1.5
        // s can still cut the run below that.
        if (events.length < 11) return;
        final double[] times = new double[events.length];
        for (int i = 0; i < events.length; i++) times[i] = events[i].tNs() / 1e6;
        // Only the last contiguous click run (gaps <= 1.5s) is judged.
        final double[] intervals = org.braretec.goatanticheat.check.combat.killaura.ClientSignatures
                .lastRunIntervalsMs(times, 1500.0);

        // With the default speed of 1.6, 20/1.6 = 12.5 and ceil(0.95*12.5 - 0.5) = 12 ticks, so
        // intervals of 600 ms plus or minus 25 count as locked.
        final AttributeInstance speedAttr = player.getAttribute(Attribute.ATTACK_SPEED);
        // Without the attribute, the default attack speed 1.6 is assumed.
        final int ready = org.braretec.goatanticheat.check.combat.killaura.ClientSignatures
                .firstReadyTicks(speedAttr == null ? 1.6 : speedAttr.getValue());
        // Fraction of intervals within the tolerance band around the cooldown-ready delta.
        final double lock = org.braretec.goatanticheat.check.combat.killaura.ClientSignatures
                .fullCooldownLock(intervals, ready, CADENCE_TOLERANCE_MS);
        if (lock < 0.8) return;
        // A lock of 0.8 maps to 0.5 and 1.0 maps to 1.0; for example, 0.9 gives 0.75.
        final double rawConf = Math.min(1.0, 0.5 + ((lock - 0.8) / 0.2) * 0.5);
        final double confidence = applySensitivity("W", rawConf);
        if (confidence < 0.2) return;
        // Example: confidence 0.75 gives a gain of 1 + 1.4*0.75 = 2.05.
        final double gain = 1.0 + 1.4 * Math.min(1.0, confidence);
        vlTracker.addViolation(id, confidence, 0.2, gain, gain);
        if (vlTracker.checkAndReset(id, getThreshold())) {
            final String detail = String.format(
                    "lock=%.2f (nhịp đánh đúng %d*50ms = %dms)",
                    lock, ready, ready * 50);
            flag(player, detail);
            debugLog(player, "Type W cadence: " + String.format(
                    "%.0f%% khoảng cách đòn nằm trong +-%.0fms quanh %d nhịp (%dms)",
                    lock * 100.0, CADENCE_TOLERANCE_MS, ready, ready * 50));
        }
    }

    @Override
    public void clearData(final UUID playerId) {
        super.clearData(playerId);
        traceSeqSeen.remove(playerId);
    }

    /**
     * Last trace sequence judged per player; a repeat of the same value means there is nothing new
     * to judge.
     */
    private final Map<UUID, Long> traceSeqSeen = new ConcurrentHashMap<>();
}
