package org.braretec.goatanticheat.check.world;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerMoveEvent;
import org.braretec.goatanticheat.check.Check;
import org.braretec.goatanticheat.check.world.invmove.ClickIntervalAnalyzer;
import org.braretec.goatanticheat.check.world.invmove.MoveClickCooldownTracker;
import org.braretec.goatanticheat.check.world.invmove.MoveSampleTracker;
import org.braretec.goatanticheat.check.world.invmove.NaturalMotionContext;
import org.braretec.goatanticheat.data.PlayerData;
import org.braretec.goatanticheat.detection.ExemptionManager;
import org.braretec.goatanticheat.violation.ViolationManager;

/**
 * InvMove detection check.
 *
 * <ul>
 *   <li><b>Walk</b> — an inventory click while the player is still moving
 *       horizontally without slowing down is flagged, with a per-player cooldown.</li>
 *   <li><b>Click cadence</b> — inventory click-to-click intervals in container GUIs
 *       are buffered; a low coefficient of variation (mechanical clicking) adds
 *       violations to {@link #vlTracker}, which flags at the threshold and decays
 *       otherwise.</li>
 * </ul>
 */
public class InvMove extends Check implements Listener {

    /** Number of click intervals kept per player. */
    private static final int WINDOW_SIZE = 16;
    /** Intervals needed before a verdict is made. */
    private static final int MIN_SAMPLES = 12;
    /** CoV at which the click-cadence confidence reaches zero. */
    private static final double COV_RAMP_ZERO = 0.025;

    /** Per-player horizontal movement samples. */
    private final MoveSampleTracker moveSampleTracker = new MoveSampleTracker();

    @Override
    public void onMove(PlayerMoveEvent event, PlayerData data) {
        // Record-only: buffer movement samples for the walk check.
        Location from = event.getFrom();
        Location to = event.getTo();
        // getTo() can be null; such moves are not recorded.
        if (to == null) return;
        // Recorded even while the check is disabled, so samples are current if it is re-enabled.
        moveSampleTracker.onMove(event.getPlayer().getUniqueId(), from, to);
    }

    /** Per-player cooldown for the walk flag. */
    private final MoveClickCooldownTracker moveClickCooldownTracker =
            new MoveClickCooldownTracker();

    /**
     * Flags an inventory click made while the player keeps moving horizontally
     * without deceleration. Skipped in natural-motion contexts, under any
     * exemption, or while the server is lagging; at most one flag per second.
     */
    private void checkMoveWhileGui(Player player, UUID id) {
        if (NaturalMotionContext.isNaturalMotionContext(player)) return;
        if (ExemptionManager.getInstance().isExemptAny(id)) return;
        if (isServerLagging(player)) return;
        if (!moveSampleTracker.movingWithoutDecay(id)) return;
        long now = System.currentTimeMillis();
        // Claimed only after every other condition passes. A second qualifying click within 1000
        // ms returns here.
        if (!moveClickCooldownTracker.tryClaim(id, now, 1000L)) return;
        debugLog(player, "inventory click while moving without decay sprint=" + player.isSprinting());
        flag(player, "Type Walk", String.format(
                "clicked inventory while still moving horizontally with no deceleration "
                        + "(sprinting=%s) - input not released (GoatClient InvMove signature)",
                player.isSprinting()), 1.5);
    }

    /** Per-player inventory click intervals. */
    private final ClickIntervalAnalyzer clickIntervalAnalyzer = new ClickIntervalAnalyzer();

    public InvMove(ViolationManager violationManager) {
        super("InvMove", "World", violationManager);
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (!isEnabled()) return;
        if (event.isCancelled()) return;
        if (!(event.getWhoClicked() instanceof Player player)) return;

        // The walk check runs before the early returns below; it must never throw on click.
        try { checkMoveWhileGui(player, player.getUniqueId()); } catch (Throwable t) {
            debugLog(player, "InvMove walk check error: " + t);
        }

        // Ignore clicks with neither a current item nor a cursor item.
        if (event.getCurrentItem() == null && event.getCursor() == null) return;

        // Only container GUIs — not crafting/creative/player.
        InventoryType topType = event.getView().getTopInventory().getType();
        // The player's own inventory, creative and player views are excluded, so only clicks in
        // container GUIs feed the cadence window.
        if (topType == InventoryType.CRAFTING || topType == InventoryType.CREATIVE
                || topType == InventoryType.PLAYER) return;

        UUID id = player.getUniqueId();
        // Exempt clicks are not recorded, so the next recorded interval spans across them.
        if (ExemptionManager.getInstance().isExemptAny(id)) return;

        long now = System.currentTimeMillis();

        ClickIntervalAnalyzer.Evaluation eval =
                clickIntervalAnalyzer.recordClick(id, now, WINDOW_SIZE, MIN_SAMPLES);
        if (!eval.evaluated()) return;
        // Confidence rises from 0 to 1 as the CoV falls from COV_RAMP_ZERO to 0.
        double confidence = Math.max(0.0, Math.min(1.0, 1.0 - eval.coefficientOfVariation() / COV_RAMP_ZERO));
        debugLog(player, String.format("interval=%dms CoV=%.3f confidence=%.2f",
                eval.interval(), eval.coefficientOfVariation(), confidence));
        if (confidence > 0.0) {
            // The violation added is weighted by confidence, so near-threshold CoV values build VL
            // slowly.
            vlTracker.addViolation(id, confidence, 0.0, 0.6, 1.5);
            if (vlTracker.checkAndReset(id, getThreshold())) {
                flag(player, String.format("interval=%dms CoV=%.3f (sustained mechanical inventory-click timing)",
                        eval.interval(), eval.coefficientOfVariation()));
            }
        } else {
            vlTracker.decay(id, getBuffer()); // human cadence — decay VL
        }

    }

    @Override
    public void clearData(UUID playerId) {
        super.clearData(playerId);
        clickIntervalAnalyzer.remove(playerId);
        moveSampleTracker.remove(playerId);
        moveClickCooldownTracker.remove(playerId);
    }
}
