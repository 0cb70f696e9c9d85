package org.braretec.goatanticheat.check.world;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.braretec.goatanticheat.check.Check;
import org.braretec.goatanticheat.check.world.autotool.SameBurstTracker;

/**
 * AutoTool — when a player switches slot in the same packet burst as the
 * dig start and the new tool mines the block faster, the slot change was
 * most likely an auto-tool response.
 *
 * Also measures the *interval* from slot-change to first mining hit.
 * Tool-switching bots fire on a steady cadence. We roll a 10-sample window;
 * if (mean ≤ 80ms AND CoV ≤ 0.20) the confirmation gate decides the flag.
 */
public class AutoTool extends Check implements Listener {

    /**
     * Also bounds which gaps are attributable: anything over 3 × 80 = 240 ms is ignored.
     */
    private static final long    MAX_SUSPICIOUS_GAP_MS = 80;
    private static final int     WINDOW_SIZE           = 10;
    private static final int     MIN_SAMPLES           = 6;
    private static final double  MAX_SUSPICIOUS_COV    = 0.20;

    /**
     * Same-burst detection: a hotbar switch and the dig start arriving within
     * SAME_BURST_GAP_NS of each other count as one packet burst.
     */
    private static final long SAME_BURST_GAP_NS         = 12_000_000L;   // 12 ms
    private static final long SAME_BURST_WINDOW_MS      = 120_000L;     // rolling window for counting bursts
    private static final int  SAME_BURST_MIN_BETTER     = 5;            // bursts needed when the new tool is known to be faster
    private static final int  SAME_BURST_MIN_UNKNOWN    = 9;            // bursts needed when a tool speed is unknown

    private final org.braretec.goatanticheat.check.world.autotool.SlotSwitchTracker slotSwitchTracker =
            new org.braretec.goatanticheat.check.world.autotool.SlotSwitchTracker();

    private final org.braretec.goatanticheat.check.world.autotool.SameBurstTracker sameBurstTracker =
            new org.braretec.goatanticheat.check.world.autotool.SameBurstTracker();

    private final org.braretec.goatanticheat.check.world.autotool.SwitchToMineGapAnalyzer switchToMineGapAnalyzer =
            new org.braretec.goatanticheat.check.world.autotool.SwitchToMineGapAnalyzer();

    public AutoTool(org.braretec.goatanticheat.violation.ViolationManager violationManager) {
        super("AutoTool", "World", violationManager);
    }

    @org.bukkit.event.EventHandler
    public void onSlotChange(PlayerItemHeldEvent event) {
        if (!isEnabled()) return;
        // Stores the slot being left, so the same-burst check can read the tool held before the
        // switch.
        slotSwitchTracker.recordSwitch(event.getPlayer().getUniqueId(),
                event.getPreviousSlot());
    }

    @org.bukkit.event.EventHandler
    public void onBlockDamage(BlockDamageEvent event) {
        if (!isEnabled()) return;
        Player player = event.getPlayer();
        java.util.UUID uuid = player.getUniqueId();

        // A failure in the same-burst check is only logged, so the gap check below still runs.
        try {
            checkSameBurstSwitch(event, player, uuid);
        } catch (Throwable guard) {
            debugLog(player, "same-burst switch error: " + guard);
        }

        // ── slot-switch → mine gap pattern ───────────────────────────────
        Long switchMs = slotSwitchTracker.getSwitchTimeMs(uuid);
        if (switchMs == null) return;
        long gap = System.currentTimeMillis() - switchMs;
        // Example: a switch at 0 ms and a dig at 250 ms is over 240, so nothing is recorded.
        if (gap > MAX_SUSPICIOUS_GAP_MS * 3) return;       // ignore giant gaps — not attributable
        if (org.braretec.goatanticheat.detection.ExemptionManager.getInstance().isExemptAny(uuid)) return;

        org.braretec.goatanticheat.check.world.autotool.SwitchToMineGapAnalyzer.Evaluation evaluation =
                switchToMineGapAnalyzer.recordGap(uuid, gap, WINDOW_SIZE, MIN_SAMPLES);
        if (!evaluation.evaluated()) return;

        boolean suspicious = evaluation.mean() <= MAX_SUSPICIOUS_GAP_MS
                && evaluation.coefficientOfVariation() <= MAX_SUSPICIOUS_COV;
        debugLog(player, String.format(
                "switchToMineGapMs=%d meanMs=%.0f CoV=%.3f",
                gap, evaluation.mean(), evaluation.coefficientOfVariation()));

        if (suspicious) {
            if (confirmationTracker.recordAndCheck(uuid, getConfirmationsNeeded())) {
                flag(player, String.format(
                        "meanSwitchToMineGapMs=%.0f CoV=%.3f (mechanical tool-switch timing)",
                        evaluation.mean(), evaluation.coefficientOfVariation()));
            }
        }
    }

    /**
     * Same-burst detection. A switch to a tool that is known not to be faster
     * is discounted; a switch to a known faster tool, or one whose speed
     * cannot be read, is counted toward the burst threshold.
     */
    private void checkSameBurstSwitch(BlockDamageEvent event, Player player, java.util.UUID uuid) {
        // Uses System.nanoTime to match the nanosecond burst gap. Wall-clock ms is used separately
        // for the 120 s window.
        boolean withinSameBurst = slotSwitchTracker.consumeIfWithinBurst(
                uuid, System.nanoTime(), SAME_BURST_GAP_NS);
        if (!withinSameBurst) return;

        // Creative mode is skipped because tool choice does not change digging there.
        if (player.getGameMode() == org.bukkit.GameMode.CREATIVE) return;

        if (org.braretec.goatanticheat.detection.ExemptionManager.getInstance().isExemptAny(uuid)) return;

        org.bukkit.block.Block block = event.getBlock();
        Integer prevSlot = slotSwitchTracker.getPrevSlot(uuid);
        // Hotbar slots are 0–8. Any other or missing slot leaves oldTool null, and the reader gets
        // null.
        org.bukkit.inventory.ItemStack oldTool = (prevSlot != null && prevSlot >= 0 && prevSlot < 9)
                ? player.getInventory().getItem(prevSlot)
                : null;
        double newSpeed = org.braretec.goatanticheat.check.world.autotool.DestroySpeedReader.destroySpeed(block, event.getItemInHand());
        double oldSpeed = org.braretec.goatanticheat.check.world.autotool.DestroySpeedReader.destroySpeed(block, oldTool);

        // NaN from the reader means the tool speed is unknown.
        boolean unknownTool = Double.isNaN(newSpeed) || Double.isNaN(oldSpeed);
        // The 1e-6 margin keeps equal speeds from counting as better, so 8.0 against 8.0 is not
        // better.
        boolean newBetter = !unknownTool && newSpeed > oldSpeed + 1e-6;
        // A switch to a tool known not to be faster is discounted and never counts toward the
        // threshold.
        if (!unknownTool && !newBetter) {
            sameBurstTracker.discountNonBetterSwitch(uuid);
            return;
        }

        // An unknown speed needs 9 bursts in 120 s, against 5 when the new tool is known to be
        // faster.
        int threshold = unknownTool ? SAME_BURST_MIN_UNKNOWN : SAME_BURST_MIN_BETTER;
        SameBurstTracker.Result result = sameBurstTracker.recordSwitch(
                uuid, System.currentTimeMillis(), newBetter, SAME_BURST_WINDOW_MS, threshold);
        debugLog(player, String.format(
                "same-burst switch->mine #%d/%d known=%s better=%s block=%s",
                result.total(), result.need(), !unknownTool, newBetter, block.getType()));
        if (result.fired()) {
            flag(player, "Type Burst", String.format(
                    "%d hotbar switches to %s tool landed in the SAME packet burst as START_DESTROY within 120s (block=%s) - GoatClient AutoTool signature",
                    threshold, unknownTool ? "a" : "a FASTER", block.getType()), 1.5);
        }
    }

    @Override
    public void clearData(UUID playerId) {
        // All three trackers are cleared along with the base data.
        super.clearData(playerId);
        slotSwitchTracker.removeAll(playerId);
        sameBurstTracker.remove(playerId);
        switchToMineGapAnalyzer.remove(playerId);
    }
}
