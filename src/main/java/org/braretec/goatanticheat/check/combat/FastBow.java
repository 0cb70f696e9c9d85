package org.braretec.goatanticheat.check.combat;

import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.CrossbowMeta;
import org.braretec.goatanticheat.check.Check;
import org.braretec.goatanticheat.check.combat.autocrystal.CadenceTracker;
import org.braretec.goatanticheat.check.combat.autocrystal.MovementBurstTracker;
import org.braretec.goatanticheat.check.combat.fastbow.DrawStateTracker;
import org.braretec.goatanticheat.check.combat.fastbow.DrawTimingEvaluator;
import org.braretec.goatanticheat.core.GoatAntiCheat;
import org.braretec.goatanticheat.detection.ExemptionManager;
import org.braretec.goatanticheat.scheduler.GoatSchedulerProvider;
import org.braretec.goatanticheat.violation.ViolationManager;

/**
 * FastBow — Detects faster-than-minimum bow charging.
 * <ul>
 *   <li><b>Lane 1 — draw duration:</b> a shot with force of at least 0.6
 *       after a draw shorter than {@code MIN_DRAW_MS} (ping-compensated).</li>
 *   <li><b>Lane 2 — draw cadence:</b> 8 consecutive bow draws at tick-locked
 *       intervals (100 ms – 2600 ms range, 24 ms tolerance).</li>
 *   <li><b>Lane 3 — movement burst:</b> several movement packets in a single
 *       tick shortly after a bow or crossbow interact.</li>
 * </ul>
 */
public class FastBow extends Check implements Listener {

    /**
     * Per the class description: 8 draws, 100 to 2600 ms intervals, 24 ms tolerance.
     */
    private final CadenceTracker drawCadence = new CadenceTracker(8, 7, 100L, 2600L, 24L);

    // Minimum allowed draw time (ms) before ping compensation.
    private static final long MIN_DRAW_MS = 120;

    // Only shots of at least this force are checked.
    private static final double MIN_FORCE_TO_CARE = 0.6;

    // How long (ms) a draw start stays valid for pairing with a shot or a movement burst.
    private static final long DRAW_START_EXPIRY_MS = 3000L;

    private final DrawStateTracker drawStateTracker = new DrawStateTracker();

    public FastBow(ViolationManager violationManager) {
        super("FastBow", "Combat", violationManager);
        // The burst tracker is a shared singleton; this sink receives every report and keeps only
        // kind 1.
        MovementBurstTracker.get().addSink(this::onMovementBurst);
    }

    /**
     * Movement-burst sink: a burst reported shortly after a bow or crossbow
     * interact is confirmed on the player's entity thread one tick later.
     */
    private void onMovementBurst(Player player, int kind, int burstTick) {
        // Kind 1 is the bow lane; kinds 2 and 3 are handled by FastUse.
        if (kind != 1) return;
        if (!isEnabled()) return;
        UUID id = player.getUniqueId();
        Long lastInteract = drawStateTracker.lastInteract(id);
        if (lastInteract == null) return;
        // Both are milliseconds, compared against the 3000 ms expiry.
        if (nowMs() - lastInteract > DRAW_START_EXPIRY_MS) return;
        GoatSchedulerProvider.get().runEntityTask(GoatAntiCheat.getInstance(), player,
            () -> confirmBurst(player, burstTick), null, 1L);
    }

    private void confirmBurst(Player player, int burstTick) {
        // The task runs one tick later, so the player may have left in between.
        if (!player.isOnline()) return;
        UUID pl = player.getUniqueId();
        if (confirmationTracker.recordAndCheck(pl, getConfirmationsNeeded())) {
            flag(player, "Burst", String.format(
                "%d movement packets in a single tick while drawing a bow (vanilla sends exactly 1 per tick)",
                burstTick));
        }
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        if (!isEnabled()) return;
        // Only the main hand is timed, so an off-hand bow never starts a draw.
        if (event.getHand() != EquipmentSlot.HAND) return;
        if (event.getAction() != Action.RIGHT_CLICK_AIR
                && event.getAction() != Action.RIGHT_CLICK_BLOCK) return;

        ItemStack item = event.getItem();
        if (item == null) return;
        if (item.getType() != Material.BOW && item.getType() != Material.CROSSBOW) return;

        long now = nowMs();
        UUID playerId = event.getPlayer().getUniqueId();
        // Recorded for both bow and crossbow; the burst lane reads this timestamp.
        drawStateTracker.recordInteract(playerId, now);

        if (item.getType() == Material.BOW) {
            // Draw-cadence lock-on, timed at the interact instant.
            if (event.getHand() != EquipmentSlot.HAND) return;
            long medianCycleMs = drawCadence.record(playerId, now);
            // A positive return means a cadence lock; e.g. a 250 ms cycle prints as about 5 ticks.
            if (medianCycleMs > 0)
                flag(event.getPlayer(), "Cadence", String.format(
                    "tick-locked bow draw cadence: 8 consecutive draws, cycle=%dms (+-24ms, ~%d ticks)",
                    medianCycleMs, Math.round(medianCycleMs / 50.0)));
        }

        // An interact with a loaded crossbow fires it, so it starts no draw.
        if (item.getType() == Material.CROSSBOW && item.getItemMeta() instanceof CrossbowMeta meta
                && meta.hasChargedProjectiles()) return;

        // Repeated interacts during one draw keep the first start; only a start older than 3000 ms
        // is replaced.
        drawStateTracker.recordDrawStartIfStaleOrAbsent(playerId, now,
            DRAW_START_EXPIRY_MS);
    }

    @EventHandler
    public void onShoot(EntityShootBowEvent event) {
        if (!isEnabled()) return;
        if (!(event.getEntity() instanceof Player player)) return;

        UUID playerId = player.getUniqueId();
        // Consumed before the exemption and force checks, so every shot clears the start and the
        // next shot needs a new interact.
        Long drawStart = drawStateTracker.consumeDrawStart(playerId);
        if (drawStart == null) return;
        if (ExemptionManager.getInstance().isExemptAny(playerId)) return;

        float force = event.getForce();
        if (force < MIN_FORCE_TO_CARE) return;

        long now = nowMs();
        // Both values come from nowMs(), so this is in milliseconds.
        long drawDurationMs = now - drawStart;

        // Allow for network delay between the real release and the shot event.
        double compensatedMinMs = DrawTimingEvaluator.compensatedMinDrawMs(MIN_DRAW_MS,
            pingCompensation(player, 0.4, 60));
        debugLog(player, String.format("drawDuration=%dms force=%.2f minRequired=%.0fms",
            drawDurationMs, force, compensatedMinMs));

        if (DrawTimingEvaluator.isBelowMinimumCharge(drawDurationMs, compensatedMinMs)) {
            if (confirmationTracker.recordAndCheck(playerId, getConfirmationsNeeded())) {
                flag(player, String.format("drawDuration=%dms force=%.2f (below minimum possible charge time)",
                    drawDurationMs, force));
            }
        }
    }

    @Override
    public void clearData(UUID playerId) {
        super.clearData(playerId);
        drawStateTracker.clear(playerId);
        drawCadence.clear(playerId);
        // Clears the shared burst tracker, which FastUse also clears for the same player.
        MovementBurstTracker.get().clear(playerId);
    }

    private static long nowMs() { return System.nanoTime() / 1_000_000L; }
}
