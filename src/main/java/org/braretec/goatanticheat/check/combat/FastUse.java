package org.braretec.goatanticheat.check.combat;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.braretec.goatanticheat.check.Check;
import org.braretec.goatanticheat.check.combat.autocrystal.MovementBurstTracker;
import org.braretec.goatanticheat.check.combat.fastuse.ConsumableClassifier;
import org.braretec.goatanticheat.check.combat.fastuse.UseDurationEvaluator;
import org.braretec.goatanticheat.check.combat.fastuse.UseStartTracker;
import org.braretec.goatanticheat.core.GoatAntiCheat;
import org.braretec.goatanticheat.detection.ExemptionManager;
import org.braretec.goatanticheat.scheduler.GoatSchedulerProvider;
import org.braretec.goatanticheat.violation.ViolationManager;

/**
 * FastUse — Detects faster-than-allowed consumable use.
 * <ul>
 *   <li><b>Lane 1 — consume duration:</b>
 *       Same shape as {@link FastBow}: start timestamp on
 *       {@link PlayerInteractEvent} with a consumable item, finish timestamp on
 *       {@link PlayerItemConsumeEvent}. A completion under the ping-compensated
 *       {@code MIN_USE_MS} counts toward a flag.</li>
 *   <li><b>Lane 2 — movement burst:</b> repeated movement-packet bursts
 *       ({@code >= 4} or {@code >= 2} packets per tick) while the hand is raised.</li>
 * </ul>
 */
public class FastUse extends Check implements Listener {

    // Minimum allowed consumption time (ms) before ping compensation.
    private static final long MIN_USE_MS = 500;

    private final UseStartTracker useStartTracker = new UseStartTracker();

    public FastUse(ViolationManager violationManager) {
        super("FastUse", "Combat", violationManager);
        // Registers on the same shared tracker as FastBow; this sink keeps only kinds 2 and 3.
        MovementBurstTracker.get().addSink(this::onMovementBurst);
    }

    // Movement-burst sink: confirmed on the player's entity thread one tick later.
    private void onMovementBurst(Player player, int kind, int burstTick) {
        // Kind 2 is the >=4-packet burst and kind 3 the >=2-packet burst, matching the flag text.
        if (kind != 2 && kind != 3) return;
        if (!isEnabled()) return;
        GoatSchedulerProvider.get().runEntityTask(GoatAntiCheat.getInstance(), player, () -> confirmBurst(player, kind, burstTick), null, 1L);
    }

    private void confirmBurst(Player player, int kind, int burstTick) {
        if (!player.isOnline()) return;
        // Re-checked one tick later; a burst while the hand is no longer raised is not counted.
        if (!player.isHandRaised()) return;
        UUID pl = player.getUniqueId();
        if (confirmationTracker.recordAndCheck(pl, getConfirmationsNeeded())) {
            flag(player, "Burst", String.format(
                "%s movement-packet bursts for %d consecutive ticks while using an item (vanilla sends exactly 1 packet per tick)",
                kind == 2 ? ">=4-packet" : ">=2-packet", burstTick));
        }
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        if (!isEnabled()) return;
        // Only main-hand use is timed; an off-hand consumable never records a start.
        if (event.getHand() != EquipmentSlot.HAND) return;
        if (event.getAction() != Action.RIGHT_CLICK_AIR
                && event.getAction() != Action.RIGHT_CLICK_BLOCK) return;

        ItemStack item = event.getItem();
        if (item == null) return;
        if (!ConsumableClassifier.isConsumable(item)) return;

        // Keeps the earliest start, so repeated right-click events during one use do not shorten
        // the measured time.
        useStartTracker.recordStartIfAbsent(event.getPlayer().getUniqueId(), nowMs());
    }

    @EventHandler
    public void onConsume(PlayerItemConsumeEvent event) {
        if (!isEnabled()) return;
        Player player = event.getPlayer();
        UUID playerId = player.getUniqueId();
        // Removing the start pairs each interact with one consume; a consume with no recorded
        // start is ignored.
        Long startMs = useStartTracker.consumeStart(playerId);
        if (startMs == null) return;
        // Exempt players still have their start consumed above, so it cannot pair with a later
        // consume.
        if (ExemptionManager.getInstance().isExemptAny(playerId)) return;

        // nowMs() returns milliseconds, so this difference is in ms.
        long useDurationMs = nowMs() - startMs;

        // Allow for network delay in the measured consumption time.
        double compensatedMinMs = UseDurationEvaluator.compensatedMinUseMs(MIN_USE_MS,
            pingCompensation(player, 0.4, 80));
        debugLog(player, String.format("useDuration=%dms minRequired=%.0fms item=%s",
            useDurationMs, compensatedMinMs, event.getItem().getType()));

        if (UseDurationEvaluator.isBelowMinimumUse(useDurationMs, compensatedMinMs)) {
            if (confirmationTracker.recordAndCheck(playerId, getConfirmationsNeeded())) {
                flag(player, String.format("useDuration=%dms on %s (below minimum possible consume time)",
                    useDurationMs, event.getItem().getType()));
            }
        }
    }

    @Override
    public void clearData(UUID playerId) {
        super.clearData(playerId);
        useStartTracker.clear(playerId);
        // The burst tracker is shared with FastBow, so this clears that player's state for both
        // checks.
        MovementBurstTracker.get().clear(playerId);
    }

    private static long nowMs() { return System.nanoTime() / 1_000_000L; }
}
