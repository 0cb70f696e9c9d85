/*
 * Watches right-click bed use in any dimension other than the normal overworld and looks for three
 * signals. Main-hand uses feed a hotbar swap tracker, which onItemHeld checks, and a cadence
 * tracker filtered by action kind, which flags directly. Clicks on a bed feed a burst tracker, and
 * its result adds or decays violations. Every tracker keeps per-player data keyed by UUID and is
 * given times from nowMs.
 */
package org.braretec.goatanticheat.check.combat;

import java.util.UUID;

import org.bukkit.World;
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
import org.braretec.goatanticheat.check.combat.autocrystal.CadenceTracker;
import org.braretec.goatanticheat.check.combat.autocrystal.SwapUseTracker;
import org.braretec.goatanticheat.check.combat.bedaura.BurstCycleTracker;
import org.braretec.goatanticheat.check.combat.bedaura.CadenceKindTracker;
import org.braretec.goatanticheat.violation.ViolationManager;

/**
 * BedAura detection: tick-locked cadence, silent swap, and burst-cycle.
 */
public class BedAura extends Check implements Listener {

    /**
     * All times in this check are milliseconds taken from nowMs, matching the _MS constants.
     */
    private static final long MIN_HUMAN_INTERACT_MS = 110;

    /**
     * Passed, together with MIN_HUMAN_INTERACT_MS and BURST_CYCLE_LIMIT, to
     * burstCycleTracker.evaluate on every bed click. It also appears in the flag text.
     */
    private static final long BURST_WINDOW_MS = 2000;
    private static final int BURST_CYCLE_LIMIT = 7;

    /**
     * Passed to CadenceTracker and also reported in the cadence flag message as the number of
     * consecutive actions.
     */
    private static final int CADENCE_WINDOW = 16;

    /**
     * A single tracker serves all players, keyed by UUID, and is cleared per player in clearData.
     */
    private final CadenceTracker cadenceTracker =
            new CadenceTracker(CADENCE_WINDOW, CADENCE_WINDOW - 2, 40L, 1200L, 24L);
    private final SwapUseTracker swapUseTracker = new SwapUseTracker();
    private final CadenceKindTracker cadenceKindTracker = new CadenceKindTracker();
    private final BurstCycleTracker burstCycleTracker = new BurstCycleTracker();

    public BedAura(final ViolationManager violationManager) {
        super("BedAura", "Combat", violationManager);
    }

    @EventHandler
    public void onInteract(final PlayerInteractEvent event) {
        if (!isEnabled()) return;
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;

        final Block clicked = event.getClickedBlock();
        if (clicked == null) return;

        // Matching on the material-name suffix covers every bed colour for both the clicked block
        // and the held item.
        final boolean clickedBed = clicked.getType().name().endsWith("_BED");
        final ItemStack heldItem = event.getItem();
        final boolean holdingBed = heldItem != null && heldItem.getType().name().endsWith("_BED");
        if (!clickedBed && !holdingBed) return;
        // Overworld clicks are ignored entirely, including by the swap tracker.
        if (clicked.getWorld().getEnvironment() == World.Environment.NORMAL) return;

        final Player player = event.getPlayer();
        final UUID id = player.getUniqueId();
        final long now = nowMs();

        // Only main-hand events feed the swap and cadence trackers. An off-hand click on a bed
        // still reaches the burst check below.
        if (event.getHand() == EquipmentSlot.HAND) {
            swapUseTracker.onUse(id, player.getInventory().getHeldItemSlot(), now);

            // Kind 2 is clicking an existing bed and kind 1 is using a held bed on another block.
            // When cadenceKindTracker declines the action, median is -1 and no cadence flag is
            // raised.
            final int kind = clickedBed ? 2 : 1;
            final long median = cadenceKindTracker.recordAndShouldFeed(id, kind) ? cadenceTracker.record(id, now) : -1L;
            // Flags directly, without the violation tracker. The tick figure is the median over 50
            // ms, for example 100 ms gives 2 ticks.
            if (median > 0) {
                flag(player, "Cadence", String.format(
                        "tick-locked bed place/detonate cadence: %d consecutive actions, gap=%dms (+-24ms, ~%d ticks)",
                        CADENCE_WINDOW, median, Math.round(median / 50.0)));
            }
        }

        // Burst scoring only counts clicks on a bed block, not placements.
        if (!clickedBed) return;

        final BurstCycleTracker.Result result = burstCycleTracker.evaluate(
                id, now, MIN_HUMAN_INTERACT_MS, BURST_WINDOW_MS, BURST_CYCLE_LIMIT);

        if (result.fastCycle() || result.burstExceeded()) {
            vlTracker.addViolation(id);
            if (vlTracker.checkAndReset(id, getThreshold())) {
                flag(player, String.format("burst=%d/%dms", result.burstSize(), BURST_WINDOW_MS));
            }
        } else {
            vlTracker.decay(id, getBuffer());
        }
    }

    @EventHandler
    public void onItemHeld(final PlayerItemHeldEvent event) {
        if (!isEnabled()) return;
        final Player player = event.getPlayer();
        // Uses the player's current world, since there is no clicked block here.
        if (player.getWorld().getEnvironment() == World.Environment.NORMAL) return;

        // When onHeld returns true the player is flagged immediately, again bypassing the
        // violation tracker.
        if (swapUseTracker.onHeld(player.getUniqueId(), event.getPreviousSlot(), event.getNewSlot(), nowMs())) {
            flag(player, "Swap",
                    "silent swap: hotbar slot switched, bed used in the same tick and slot restored within 150ms " +
                            "(3 times in 10s)");
        }
    }

    @Override
    public void clearData(final UUID playerId) {
        super.clearData(playerId);
        cadenceTracker.clear(playerId);
        cadenceKindTracker.clear(playerId);
        swapUseTracker.clear(playerId);
        burstCycleTracker.clear(playerId);
    }

    // Current monotonic time in milliseconds
    private static long nowMs() {
        // nanoTime is monotonic, so gaps are unaffected by wall-clock changes. The value is only
        // meaningful as a difference.
        return System.nanoTime() / 1_000_000L;
    }
}
