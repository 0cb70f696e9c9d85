/*
 * Watches right-clicks involving respawn anchors for macro-like behavior, using four signals.
 * Main-hand interactions feed the swap-use, CPVP macro and cadence trackers. Hotbar changes in
 * onItemHeld feed the macro and swap trackers, so together they can match a slot switch with the
 * anchor use that follows it. Main-hand clicks on an anchor without glowstone are also scored for
 * fast cycles and bursts in a 2-second window, through a violation count that decays on normal
 * clicks.
 */
package org.braretec.goatanticheat.check.combat;

import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.braretec.goatanticheat.check.Check;
import org.braretec.goatanticheat.check.combat.autoanchor.BurstCycleTracker;
import org.braretec.goatanticheat.check.combat.autoanchor.CadenceKindTracker;
import org.braretec.goatanticheat.check.combat.autoanchor.GlowstoneHoldDetector;
import org.braretec.goatanticheat.check.combat.autocrystal.CadenceTracker;
import org.braretec.goatanticheat.check.combat.autocrystal.CpvpMacroTracker;
import org.braretec.goatanticheat.check.combat.autocrystal.SwapUseTracker;
import org.braretec.goatanticheat.config.ConfigManager;
import org.braretec.goatanticheat.violation.ViolationManager;

public class AutoAnchor extends Check implements Listener {
    private static final long MIN_HUMAN_INTERACT_MS = 110;
    private static final long BURST_WINDOW_MS = 2000L;
    private static final int BURST_CYCLE_LIMIT = 7;
    private static final int CADENCE_WINDOW = 16;

    /**
     * The window of 16 is the same CADENCE_WINDOW reported as the action count in the cadence flag
     * message.
     */
    private final CadenceTracker cadenceTracker = new CadenceTracker(CADENCE_WINDOW, 14, 40L, 1200L, 24L);
    private final SwapUseTracker swapUseTracker = new SwapUseTracker();
    private final CpvpMacroTracker macroTracker = new CpvpMacroTracker();
    private final CadenceKindTracker cadenceKindTracker = new CadenceKindTracker();
    private final BurstCycleTracker burstCycleTracker = new BurstCycleTracker();

    public AutoAnchor(ViolationManager violationManager) {
        super("AutoAnchor", "Combat", violationManager);
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        if (!isEnabled()) return;
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;

        Block clicked = event.getClickedBlock();
        if (clicked == null) return;
        boolean clickedAnchor = clicked.getType() == Material.RESPAWN_ANCHOR;
        ItemStack heldItem = event.getItem();
        boolean holdingAnchor = heldItem != null && heldItem.getType() == Material.RESPAWN_ANCHOR;
        // Only anchor-related clicks go on: either the clicked block is an anchor or the player is
        // holding one.
        if (!clickedAnchor && !holdingAnchor) return;

        Player player = event.getPlayer();
        UUID id = player.getUniqueId();

        // Bukkit can fire this event once per hand; only the main-hand event feeds the trackers,
        // so one click is not counted twice.
        if (event.getHand() == EquipmentSlot.HAND) {
            long nowMs = nowMs();
            swapUseTracker.onUse(id, player.getInventory().getHeldItemSlot(), nowMs);
            // The macro flag can be turned off in config; it defaults to enabled and is re-read on
            // each main-hand interaction.
            if (ConfigManager.getInstance().getConfig()
                    .getBoolean("checks.AutoAnchor.macro.enabled", true)
                    && macroTracker.onUse(id, player.getInventory().getHeldItemSlot(), nowMs)) {
                flag(player, "Macro", "GoatClient CPVP macro: hotbar slot selected then anchor placed/charged/detonated within 25-95ms, 8 times in a row on 2+ slots (spread <=30ms)", 1.0);
            }
            boolean glowstoneInHand = player.getInventory().getItemInMainHand().getType() == Material.GLOWSTONE;
            // Action kind: 1 when the clicked block is not an anchor (placing one), 2 when
            // clicking an anchor with glowstone in the main hand, 3 otherwise.
            int kind = !clickedAnchor ? 1 : (glowstoneInHand ? 2 : 3);
            // The cadence tracker is fed only when the kind tracker allows it; otherwise median is
            // -1, and the flag below needs a positive median.
            long median = cadenceKindTracker.recordAndShouldFeed(id, kind)
                    ? cadenceTracker.record(id, nowMs) : -1L;
            if (median > 0) {
                // Ticks are the median divided by 50 ms and rounded, so a 100 ms median reports
                // about 2 ticks.
                flag(player, "Cadence", String.format("tick-locked anchor place/charge/detonate cadence: %d consecutive actions, gap=%dms (+-24ms, ~%d ticks)", CADENCE_WINDOW, median, Math.round(median / 50.0)));
            }
        }

        // Burst scoring covers only main-hand clicks on an anchor; placements and the off-hand
        // event of the same click stop here.
        if (!clickedAnchor || event.getHand() != EquipmentSlot.HAND) return;
        // Glowstone in either hand means the click is charging, so it is not scored as detonation
        // activity.
        if (GlowstoneHoldDetector.isHoldingGlowstone(player)) {
            debugLog(player, "charging with glowstone (either hand) - not evaluated as detonate-macro activity");
            return;
        }

        long now = nowMs();
        BurstCycleTracker.Result result =
                burstCycleTracker.evaluate(id, now, MIN_HUMAN_INTERACT_MS, BURST_WINDOW_MS, BURST_CYCLE_LIMIT);
        debugLog(player, String.format("fastCycle=%s burst=%d/%d burstExceeded=%s", result.fastCycle(), result.burstSize(), BURST_CYCLE_LIMIT, result.burstExceeded()));

        // A click that is neither a fast cycle nor over the burst limit of 7 in 2000 ms decays the
        // violation count instead of adding to it.
        if (!result.fastCycle() && !result.burstExceeded()) {
            vlTracker.decay(id, getBuffer());
            return;
        }
        vlTracker.addViolation(id);
        if (vlTracker.checkAndReset(id, getThreshold())) {
            flag(player, String.format("burst=%d/%dms", result.burstSize(), BURST_WINDOW_MS));
        }
    }

    @EventHandler
    public void onItemHeld(PlayerItemHeldEvent event) {
        if (!isEnabled()) return;
        Player player = event.getPlayer();
        // Both trackers get the previous and new slot with a fresh timestamp. Only the swap
        // tracker's result can flag here; the macro tracker flags from onInteract.
        macroTracker.onHeld(player.getUniqueId(), event.getPreviousSlot(), event.getNewSlot(), nowMs());
        if (swapUseTracker.onHeld(player.getUniqueId(), event.getPreviousSlot(), event.getNewSlot(), nowMs())) {
            flag(player, "Swap", "silent swap: hotbar slot switched, anchor/glowstone used in the same tick and slot restored within 150ms (3 times in 10s)");
        }
    }

    @Override
    public void clearData(UUID playerId) {
        super.clearData(playerId);
        cadenceTracker.clear(playerId);
        cadenceKindTracker.clear(playerId);
        swapUseTracker.clear(playerId);
        macroTracker.clear(playerId);
        burstCycleTracker.clear(playerId);
    }

    private static long nowMs() {
        return System.nanoTime() / 1_000_000L;
    }
}
