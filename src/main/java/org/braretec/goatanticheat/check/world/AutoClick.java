/*
 * Flags players whose click rate over a rolling one-second window exceeds a configured limit.
 * Dig-start, successful break and drop events stamp per-player timing in the mining exclusion
 * tracker. Arm swings and main-hand right-clicks pass creative, exemption and timing exclusions,
 * then go into the click-rate tracker, tagged as left or right. When the count exceeds the limit,
 * the overshoot is added as violation weight, and a flag is raised once the violation tracker
 * reports the check's threshold reached.
 */
package org.braretec.goatanticheat.check.world;

import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.braretec.goatanticheat.check.Check;

/**
 * AutoClick — clicks per second above {@code checks.AutoClick.cps_limit}.
 * Counts arm swings plus right-clicks on air or blocks.
 * Mining and dropping suppression is handed off to {@link org.braretec.goatanticheat.check.world.autoclick.MiningExclusionTracker}.
 */
public class AutoClick extends Check implements org.bukkit.event.Listener {

    /**
     * Window length handed to the click-rate tracker, so the returned count is clicks in the last
     * 1000 ms.
     */
    private static final long WINDOW_MS = 1_000L;

    private final org.braretec.goatanticheat.check.world.autoclick.MiningExclusionTracker
            miningExclusionTracker = new org.braretec.goatanticheat.check.world.autoclick.MiningExclusionTracker();
    private final org.braretec.goatanticheat.check.world.autoclick.ClickRateTracker clickRateTracker =
            new org.braretec.goatanticheat.check.world.autoclick.ClickRateTracker();

    public AutoClick(org.braretec.goatanticheat.violation.ViolationManager violationManager) {
        super("AutoClick", "World", violationManager);
    }

    /**
     * Read on each recorded click rather than cached; 40 is used when the key is absent.
     */
    private int cpsLimit() {
        return org.braretec.goatanticheat.config.ConfigManager.getInstance().getConfig()
                .getInt("checks.AutoClick.cps_limit", 40);
    }

    @org.bukkit.event.EventHandler
    public void onStartDig(org.bukkit.event.block.BlockDamageEvent event) {
        // The dig, break and drop handlers skip the isEnabled gate, so exclusion timing keeps
        // being stamped while the check is off.
        miningExclusionTracker.markMining(event.getPlayer().getUniqueId(), System.currentTimeMillis());
    }

    @org.bukkit.event.EventHandler
    public void onBreak(org.bukkit.event.block.BlockBreakEvent event) {
        // A cancelled break did not happen, so it does not mark mining.
        if (event.isCancelled()) return;
        miningExclusionTracker.markMining(event.getPlayer().getUniqueId(), System.currentTimeMillis());
    }

    @org.bukkit.event.EventHandler
    public void onDrop(org.bukkit.event.player.PlayerDropItemEvent event) {
        miningExclusionTracker.markDropping(event.getPlayer().getUniqueId(), System.currentTimeMillis());
    }

    @org.bukkit.event.EventHandler
    public void onSwing(org.bukkit.event.player.PlayerAnimationEvent event) {
        if (!isEnabled()) return;
        if (event.getAnimationType() != org.bukkit.event.player.PlayerAnimationType.ARM_SWING) return;

        Player player = event.getPlayer();
        if (isExcluded(player, true)) return;

        record(player, true, "left");
    }

    @org.bukkit.event.EventHandler
    public void onRightClick(org.bukkit.event.player.PlayerInteractEvent event) {
        if (!isEnabled()) return;

        org.bukkit.event.block.Action action = event.getAction();
        if (action != org.bukkit.event.block.Action.RIGHT_CLICK_AIR
                && action != org.bukkit.event.block.Action.RIGHT_CLICK_BLOCK) return;
        // PlayerInteractEvent can fire once per hand; keeping only HAND stops one right-click
        // being counted twice.
        if (event.getHand() != org.bukkit.inventory.EquipmentSlot.HAND) return;

        Player player = event.getPlayer();
        if (isExcluded(player, false)) return;

        record(player, false, "right");
    }

    /**
     * Creative mode, exemptions, and recent mining/dropping timing exclude a click.
     */
    private boolean isExcluded(Player player, boolean leftClick) {
        UUID id = player.getUniqueId();
        long now = System.currentTimeMillis();

        if (player.getGameMode() == GameMode.CREATIVE) return true;
        if (org.braretec.goatanticheat.detection.ExemptionManager.getInstance().isExemptAny(id)) return true;
        // The side is passed on, letting the tracker judge left and right clicks against mining or
        // dropping timing.
        return miningExclusionTracker.isExcludedByTiming(id, leftClick, now);
    }

    private void record(Player player, boolean left, String label) {
        UUID id = player.getUniqueId();
        long now = System.currentTimeMillis();
        int cps = clickRateTracker.recordAndCount(id, left, now, WINDOW_MS);

        int limit = cpsLimit();
        debugLog(player, label + "CPS=" + cps + " limit=" + limit);
        // A count equal to the limit still passes.
        if (cps <= limit) return;

        // Overshoot scales by tenths and caps at 1.0: with limit 40, 45 CPS gives 0.5, and 50 CPS
        // or more gives 1.0.
        double overshoot = Math.min(1.0, (cps - limit) / 10.0);
        vlTracker.addViolation(id, overshoot, 0.0, 1.0, 3.0);
        if (vlTracker.checkAndReset(id, getThreshold())) {
            // The label is turned into the flag's type, "Left" or "Right".
            flag(player, label.equals("left") ? "Left" : "Right",
                    String.format("%s click = %d CPS (limit %d)", label, cps, limit));
        }
    }

    @Override
    public void clearData(UUID playerId) {
        // Base state is cleared first, then both per-player trackers, so no stale clicks or mining
        // times remain.
        super.clearData(playerId);
        clickRateTracker.removeAll(playerId);
        miningExclusionTracker.removeAll(playerId);
    }
}
