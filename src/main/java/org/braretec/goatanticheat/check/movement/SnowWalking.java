/*
 * Flags players without leather boots who stay inside powder snow without sinking, or who hover or
 * hop on top of it, and then teleports them to the last recorded safe location. Each move passes
 * the exemption, game-mode and lag gates first. The player's current location is then classified
 * as feet inside snow or standing on a snow surface. A per-player streak tracker builds up time on
 * the surface and is given a grace period on gaps, while a separate detector handles the
 * inside-snow case. Safe locations are recorded only on moves that reach the end of onMove.
 */
package org.braretec.goatanticheat.check.movement;

import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.braretec.goatanticheat.check.Check;
import org.braretec.goatanticheat.check.movement.snowwalking.IdleSnowDetector;
import org.braretec.goatanticheat.check.movement.snowwalking.InsideSinkDetector;
import org.braretec.goatanticheat.check.movement.snowwalking.LeatherBootsDetector;
import org.braretec.goatanticheat.check.movement.snowwalking.StreakTracker;
import org.braretec.goatanticheat.data.PlayerData;
import org.braretec.goatanticheat.detection.ExemptionManager;
import org.braretec.goatanticheat.detection.SafeLocationTracker;
import org.braretec.goatanticheat.violation.ViolationManager;

/**
 * SnowWalking - detects walking across or hovering over powder snow without
 * wearing leather boots.
 *
 * Covers two cases:
 *
 * 1. The player is inside powder snow without leather boots and does not
 *    sink ({@link InsideSinkDetector}).
 *
 * 2. The player is standing on top of powder snow (the block below the feet
 *    is POWDER_SNOW, the block at the feet isn't) without leather boots,
 *    either hovering or jump-hopping for an accumulated stretch of time.
 */
public class SnowWalking extends Check implements Listener {

    /**
     * Hovering flags sooner than hopping. A tick whose last recorded deltaY is 0.015 counts as
     * hovering and needs 700 accumulated ms; a tick at 0.42 needs 900.
     */
    private static final long STREAK_FLAG_MS = 700L;
    private static final long JUMP_HOP_FLAG_MS = 900L;
    /**
     * The grace value goes to graceOrDiscard on non-qualifying ticks, and the tick cap goes to
     * recordQualifyingTick on qualifying ones.
     */
    private static final long ACCUMULATION_GRACE_MS = 400L;
    private static final long ACCUMULATION_TICK_CAP_MS = 250L;
    private static final double MAX_HOVER_DELTA_Y = 0.02;

    /**
     * All per-player state is keyed by UUID, and clearData removes each entry so a departed player
     * leaves nothing behind.
     */
    private final StreakTracker streakTracker = new StreakTracker();
    private final InsideSinkDetector insideSinkDetector = new InsideSinkDetector();
    private final MovementPhysics.IdleAirWatcher idleWatcher = new MovementPhysics.IdleAirWatcher(20, 4, 0.25);

    public SnowWalking(ViolationManager violationManager) {
        super("SnowWalking", "Movement", violationManager);
    }

    @Override
    public void onMove(PlayerMoveEvent event, PlayerData data) {
        if (!isEnabled()) return;
        Player player = event.getPlayer();
        UUID id = player.getUniqueId();

        // Exempt and non-applicable players lose the whole streak at once, unlike the grace given
        // to ordinary gaps.
        if (ExemptionManager.getInstance().isExemptAny(id)) {
            streakTracker.remove(id);
            return;
        }

        // Creative/spectator, flight, gliding, a vehicle, or in water/swimming
        // make this check not applicable.
        if (player.getGameMode() == GameMode.CREATIVE
                || player.getGameMode() == GameMode.SPECTATOR
                || player.getAllowFlight()
                || player.isGliding()
                || player.isInsideVehicle()
                || player.isInWater()
                || player.isSwimming()) {
            streakTracker.remove(id);
            return;
        }

        // Lagging ticks return before any tracker is touched, so the streak neither grows nor
        // starts its grace.
        if (isServerLagging(player)) {
            return;
        }

        // Blocks are read from the player's current location, not from the event's destination.
        Location loc = player.getLocation();
        Block feetBlock = loc.getBlock();
        boolean feetGenuinelyInSnow = feetBlock.getType() == Material.POWDER_SNOW;
        boolean standingOnSnowSurface = !feetGenuinelyInSnow
                && loc.clone().subtract(0, 1, 0).getBlock().getType() == Material.POWDER_SNOW;

        // Idle watcher - a player holding still over powder snow produces no
        // move events for the checks below.
        boolean wearingLeatherBoots = LeatherBootsDetector.isLeatherBoots(
                player.getInventory().getBoots());
        // Leather boots skip the idle watcher entirely, so a player wearing them never feeds it.
        if (!wearingLeatherBoots) {
            idleWatcher.touch(player,
                    IdleSnowDetector::idleSuspect,
                    (p, detail) -> {
                        flag(p, detail);
                        SafeLocationTracker.getInstance().teleportToSafety(p);
                    });
        }

        // Case 1: inside powder snow without leather boots and not sinking.
        if (feetGenuinelyInSnow && !wearingLeatherBoots && event.getTo() != null
                && insideSinkDetector.insideNotSinking(event.getFrom(), event.getTo(), id)) {
            flag(player, "not sinking inside powder snow (dy>=0 for 6+ ticks, "
                    + "no leather boots, no solid underneath)");
            SafeLocationTracker.getInstance().teleportToSafety(player);
            return;
        }
        // Leaving the snow drops the sink detector's state, so a later entry starts counting from
        // scratch.
        if (!feetGenuinelyInSnow) {
            insideSinkDetector.remove(id);
        }

        // Case 2: standing on top of powder snow.
        if (!feetGenuinelyInSnow && standingOnSnowSurface) {
            if (!wearingLeatherBoots) {
                // Eye level inside powder snow: only the streak's grace applies.
                boolean headSubmerged = player.getEyeLocation().getBlock().getType()
                        == Material.POWDER_SNOW;
                // With the eyes inside powder snow the tick does not qualify, but the accumulated
                // streak survives within its grace.
                if (headSubmerged) {
                    streakTracker.graceOrDiscard(id, ACCUMULATION_GRACE_MS);
                    return;
                }

                // An empty history gives a deltaY of 0, which counts as hovering and picks the
                // shorter 700 ms threshold.
                PlayerData.MovementSnapshot[] history = data.getMovementHistory();
                double deltaY = history.length > 0
                        ? history[history.length - 1].deltaY() : 0.0;

                boolean hovering = Math.abs(deltaY) <= MAX_HOVER_DELTA_Y;
                long now = System.currentTimeMillis();

                long accumulatedMs = streakTracker.recordQualifyingTick(id, now, ACCUMULATION_TICK_CAP_MS);
                long requiredMs = hovering ? STREAK_FLAG_MS : JUMP_HOP_FLAG_MS;
                debugLog(player, String.format("standingOnSnowSurface streakMs=%d hovering=%s deltaY=%.4f thresholdMs=%d",
                        accumulatedMs, hovering, deltaY, requiredMs));

                if (accumulatedMs < requiredMs) {
                    return;
                }

                flag(player, String.format(hovering
                        ? "standing in air directly above powder snow for %dms, no leather boots equipped"
                        : "jump-hopping/running across powder snow without ever sinking for %dms, "
                                + "no leather boots equipped", accumulatedMs));
                SafeLocationTracker.getInstance().teleportToSafety(player);
                // Resetting to zero means continued snow walking must build up the full threshold
                // again before the next flag.
                streakTracker.resetTo(id, now, 0);
                return;
            }
            // Players in leather boots on the surface discard the streak and return before
            // recordSafe.
            streakTracker.remove(id);
            return;
        } else {
            // This branch runs when the feet are inside snow or no snow lies below. It is the only
            // path that falls through to recordSafe.
            streakTracker.graceOrDiscard(id, ACCUMULATION_GRACE_MS);
        }

        SafeLocationTracker.getInstance().recordSafe(player);
    }

    @Override
    public void clearData(UUID playerId) {
        super.clearData(playerId);
        streakTracker.remove(playerId);
        insideSinkDetector.remove(playerId);
        idleWatcher.remove(playerId);
        // The shared safe-location entry is cleared as well, so this player's last safe location
        // is gone after clearData.
        SafeLocationTracker.getInstance().clearData(playerId);
    }
}
