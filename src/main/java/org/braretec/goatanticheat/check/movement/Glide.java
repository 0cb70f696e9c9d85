/*
 * Flags two kinds of falling that come too slowly: elytra gliding that loses almost no height over
 * a window of moves, and non-gliding drops whose rate stays under a floor. A firework used
 * mid-glide (seen in onInteract) and recent water contact (recorded at the top of onMove) each
 * open a grace period that suppresses the gliding check and drops its altitude window. Each move
 * goes to checkSlowFall when the player is not gliding, or feeds the altitude window when they
 * are. Each path discards the other path's tracker, so no state carries across a switch, and both
 * paths share confirmationTracker before flagging.
 */
package org.braretec.goatanticheat.check.movement;

import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.braretec.goatanticheat.check.Check;
import org.braretec.goatanticheat.check.movement.glide.AltitudeDescentTracker;
import org.braretec.goatanticheat.check.movement.glide.FireworkGraceTracker;
import org.braretec.goatanticheat.check.movement.glide.SlowFallTracker;
import org.braretec.goatanticheat.check.movement.glide.WaterGraceTracker;
import org.braretec.goatanticheat.data.PlayerData;
import org.braretec.goatanticheat.detection.ExemptionManager;
import org.braretec.goatanticheat.violation.ViolationManager;

public class Glide extends Check implements Listener {

    /**
     * Upper bound on net Y change over a full window: a window ending at -0.10 lies above it and
     * counts as too little descent, while -0.50 passes.
     */
    private static final double MIN_NET_DESCENT_EXPECTED = -0.35;
        /**
         * Blocks per second; a non-gliding descent measured below this counts toward a flag.
         */
        private static final double SLOWFALL_MIN_RATE = 4.0;
    private final FireworkGraceTracker fireworkGraceTracker = new FireworkGraceTracker();
    private final WaterGraceTracker waterGraceTracker = new WaterGraceTracker();
    private final AltitudeDescentTracker altitudeDescentTracker = new AltitudeDescentTracker();

    private final SlowFallTracker slowFallTracker = new SlowFallTracker();

public Glide(ViolationManager violationManager) {
        super("Glide", "Movement", violationManager);
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        // Only main-hand interactions are taken, so a rocket used from the off hand opens no
        // grace.
        if (event.getHand() != org.bukkit.inventory.EquipmentSlot.HAND) return;
        var item = event.getItem();
        if (item == null || item.getType() != Material.FIREWORK_ROCKET) {
            return;
        }
        // A rocket used while not gliding is ignored; only boosts fired mid-glide open the grace
        // window.
        if (!event.getPlayer().isGliding()) {
                        return;
        }
        // Stamped with the same monotonic clock that every other grace check in this class reads.
        fireworkGraceTracker.markUsed(event.getPlayer().getUniqueId(), nowMs());
    }

    @Override
    public void onMove(PlayerMoveEvent event, PlayerData data) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();

        // Water contact is recorded before the gliding branch, so the water grace can also cover a
        // glide started shortly after leaving water.
        if (WaterGraceTracker.isInWater(player)) {
            waterGraceTracker.markInWater(uuid, nowMs());
        }

        // Leaving a glide discards the altitude window, so a later glide starts from fresh
        // samples.
        if (!player.isGliding()) {
            altitudeDescentTracker.remove(uuid);
            checkSlowFall(player, uuid, event);
            return;
        }
        slowFallTracker.remove(uuid);

                // Both exemption and lag skip the check, but only exemption drops the window;
                // under lag the samples gathered so far are kept and this move is not recorded.
                if (ExemptionManager.getInstance().isExemptAny(uuid)) {
            altitudeDescentTracker.remove(uuid);
            return;
        }
                if (isServerLagging(player)) {
            return;
        }
        if (fireworkGraceTracker.isActive(uuid, nowMs())) {
            altitudeDescentTracker.remove(uuid);
            return;
        }
        if (waterGraceTracker.isActive(uuid, nowMs())) {
            altitudeDescentTracker.remove(uuid);
            return;
        }

                var to = event.getTo();
        if (to == null) {
            return;
        }

        // Each counted gliding move adds its destination Y; the returned sample summarises the
        // current window.
        AltitudeDescentTracker.Sample window = altitudeDescentTracker.record(uuid, to.getY());

                if (window.size() < AltitudeDescentTracker.MIN_SAMPLES) {
            return;
        }

        debugLog(player, String.format("netAltitudeChange=%.2f over %d ticks (min expected descent=%.2f) drops=%d",
                window.netChange(), window.size(), MIN_NET_DESCENT_EXPECTED, window.drops()));

        // Only too little net descent matters here, e.g. netChange -0.10 over the window.
        if (window.netChange() > MIN_NET_DESCENT_EXPECTED) {
                                    // When the window reports drops it is cleared without a
                                    // confirmation bump, so that window can never lead to a flag.
                                    if (window.drops() > 0) {
                altitudeDescentTracker.clear(uuid);  // drops seen: reset the window, no confirmation bump
                return;
            }
            // The flag fires only once enough confirmations build up; the window is cleared
            // afterwards either way, so each confirmation needs a full new window.
            if (confirmationTracker.recordAndCheck(uuid, getConfirmationsNeeded())) {
                flag(player, String.format(
                    "netAltitudeChange=%.2f over %d ticks while gliding with no recent firework use",
                    window.netChange(), window.size()));
            }
            altitudeDescentTracker.clear(uuid);
        }
    }


    /**
     * Measures a non-gliding descent and flags it when its rate stays below SLOWFALL_MIN_RATE.
     * Level or rising moves, ground, flight, vehicles, water, creative or spectator mode,
     * exemptions, lag, physics-altering blocks or effects at either end, support within 0.3 blocks
     * and nearby vehicles or shulkers all mark the move exempt. The exempt flag is still passed to
     * the tracker together with dy rather than skipping the call, so the tracker decides how an
     * exempt move affects its state.
     */
    private void checkSlowFall(Player player, UUID uuid, PlayerMoveEvent event) {
        org.bukkit.Location from = event.getFrom();
        org.bukkit.Location to = event.getTo();
        // A null destination yields dy 0, which the dy >= 0.0 test already treats as exempt.
        double dy = (to != null) ? (to.getY() - from.getY()) : 0.0;
        boolean exempt = to == null
                || dy >= 0.0
                || player.isOnGround()
                || player.getAllowFlight()
                || player.isInsideVehicle()
                || player.isSwimming()
                || player.isInWater()
                || player.getGameMode() == org.bukkit.GameMode.CREATIVE
                || player.getGameMode() == org.bukkit.GameMode.SPECTATOR
                || ExemptionManager.getInstance().isExemptAny(uuid)
                || isServerLagging(player)
                                || MovementPhysics.altersPhysics(player, to)
                                || MovementPhysics.altersPhysics(player, from)
                                                || MovementPhysics.hasSupport(to, 0.3)
                                                                || MovementPhysics.nearSupportingEntity(player);
        SlowFallTracker.Result result = slowFallTracker.evaluate(uuid, dy, exempt);
        // Nothing is judged until the tracker reports a ready result.
        if (!result.ready()) return;

        debugLog(player, String.format("slowfall rate=%.2f block/s over %dms (%d events)",
                result.rate(), result.elapsedMs(), result.events()));
        // E.g. a 3.2 block/s fall is below 4.0 and counts toward confirmation; a 7 block/s fall
        // does not.
        if (result.rate() < SLOWFALL_MIN_RATE
                && confirmationTracker.recordAndCheck(uuid, getConfirmationsNeeded())) {
            flag(player, String.format(
                    "slow fall without elytra: %.2f block/s over %dms (vanilla >= ~7)",
                    result.rate(), result.elapsedMs()));
        }
    }

    /**
     * Drops every per-player tracker this check owns after the base class clears its own state.
     */
    @Override
    public void clearData(UUID uuid) {
        super.clearData(uuid);
        altitudeDescentTracker.remove(uuid);
        fireworkGraceTracker.remove(uuid);
        waterGraceTracker.remove(uuid);
        slowFallTracker.remove(uuid);
    }

    private static long nowMs() {
        // Derived from nanoTime, so values only mean something as differences between calls, never
        // as wall-clock times.
        return System.nanoTime() / 1_000_000L;
    }
}
