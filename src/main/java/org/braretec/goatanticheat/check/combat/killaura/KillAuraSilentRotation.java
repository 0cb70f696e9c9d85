/*
 * Flags players whose recent distinct attacks mostly had a separate LOOK packet right before
 * USE_ENTITY in the client packet trace. Both move events and damage events call evaluate, which
 * deduplicates by attack sequence and takes up to the last 8 distinct attack events. When at least
 * 6 exist and 75% or more carry preLook, it adds a violation and flags once the threshold is
 * reached.
 */
package org.braretec.goatanticheat.check.combat.killaura;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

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

/**
 * Subsystem for silent rotation detection.
 */
public class KillAuraSilentRotation extends Check implements Listener {

    private static final int    SILENT_WINDOW     = 8;
    private static final int    SILENT_MIN_ATTACKS = 6;
    private static final double SILENT_MIN_RATIO   = 0.75;

    private final Map<UUID, Long> traceSeqSeen = new ConcurrentHashMap<>();

    public KillAuraSilentRotation(ViolationManager violationManager) {
        super("KillAuraSilentRotation", "Combat", violationManager);
    }

    @Override
    public void onMove(PlayerMoveEvent event, PlayerData data) {
        final Player player = event.getPlayer();
        if (!isEnabled() || CombatExempt.skip(player.getUniqueId())) return;
        evaluate(player, player.getUniqueId());
    }

    @EventHandler
    public void onAttack(EntityDamageByEntityEvent event) {
        if (!isEnabled() || event.isCancelled()) return;
        // Sweep damage and self-inflicted causes are dropped, so only direct hits by a player on a
        // living entity get evaluated.
        if (event.getCause() == EntityDamageEvent.DamageCause.ENTITY_SWEEP_ATTACK) return;
        if (SelfDamageCauses.isSelfInflicted(event.getCause())) return;
        if (!(event.getDamager() instanceof Player player)) return;
        if (!(event.getEntity() instanceof LivingEntity)) return;
        final UUID id = player.getUniqueId();
        if (CombatExempt.skip(id)) return;
        evaluate(player, id);
    }

    /**
     * Type U — silent rotation. Counts distinct attack events that had a separate LOOK
     * right before USE_ENTITY, not duplicate sends of the last attack. The same trace
     * sequence is evaluated at most once.
     */
    private void evaluate(Player player, UUID id) {
        long seq = ClientPacketTrace.attackSeq(id);
        // Both handlers share this map, so a move event and a damage event that see the same
        // attack sequence evaluate it only once.
        Long seen = traceSeqSeen.put(id, seq);
        if (seq == 0 || (seen != null && seen == seq)) return;

        if (CombatExempt.networkUnstable(player)) return;

        // Up to 40 raw traced attacks are collapsed into distinct events before the window is
        // taken.
        ClientPacketTrace.Attack[] events = ClientPacketTrace.distinctAttackEvents(ClientPacketTrace.attacks(id, 40));
        if (events.length == 0) return;

        // With 7 distinct events n is 7; with fewer than 6 nothing is judged.
        final int n = Math.min(SILENT_WINDOW, events.length);
        if (n < SILENT_MIN_ATTACKS) return;
        int silent = 0;
        for (int i = events.length - n; i < events.length; i++) {
            if (events[i].preLook()) silent++;
        }
        // For example, 6 of 8 events with preLook gives 0.75, the lowest ratio that passes.
        double ratio = (double) silent / n;
        if (ratio < SILENT_MIN_RATIO) return;
        double confidence = applySensitivity("U", ratio);
        if (confidence < 0.2) return;

        // The gain grows from 1.5 to 3.0 with confidence.
        double gain = 1.5 + 1.5 * Math.min(1.0, confidence);
        vlTracker.addViolation(id, confidence, 0.2, gain, gain);
        if (vlTracker.checkAndReset(id, getThreshold())) {
            flag(player, String.format("ratio=%.2f (%d/%d đòn có LOOK riêng ngay trước USE_ENTITY)",
                    ratio, silent, n));
            debugLog(player, String.format("Type U silent-rotation: %d/%d đòn có LOOK riêng ngay trước USE_ENTITY",
                    silent, n));
        }
    }

    @Override
    public void clearData(UUID playerId) {
        super.clearData(playerId);
        traceSeqSeen.remove(playerId);
    }
}
