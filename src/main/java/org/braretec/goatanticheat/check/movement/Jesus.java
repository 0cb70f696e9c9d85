/*
 * Catches players who stand or hop on the surface of water without sinking. After the exemption
 * test, each move makes sure an idle-air sampler is running for the player and then classifies
 * what lies under the feet. Genuine water contact, or anything other than air above water, ends
 * the streak and records a safe spot. Air above shallow liquid uses a strict zero-dy hover test,
 * while air above deep water builds streak time and flags after 150 ms of hovering or 900 ms of
 * hopping. A flag reverts the move, moves the player to a safe spot or down into the water, and
 * opens a teleport grace.
 */
package org.braretec.goatanticheat.check.movement;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.util.Vector;
import org.braretec.goatanticheat.check.Check;
import org.braretec.goatanticheat.check.movement.jesus.FeetWaterClassifier;
import org.braretec.goatanticheat.check.movement.jesus.IdleHoverDetector;
import org.braretec.goatanticheat.check.movement.jesus.JesusExemption;
import org.braretec.goatanticheat.check.movement.jesus.ShallowWaterDetector;
import org.braretec.goatanticheat.check.movement.jesus.StreakTracker;
import org.braretec.goatanticheat.check.movement.jesus.StrictHoverTracker;
import org.braretec.goatanticheat.check.movement.jesus.TeleportGraceTracker;
import org.braretec.goatanticheat.data.PlayerData;
import org.braretec.goatanticheat.detection.SafeLocationTracker;
import org.braretec.goatanticheat.violation.ViolationManager;

public class Jesus extends Check implements Listener {

    /**
     * The water surface sits this far above the block below the feet, e.g. a water block at Y 62
     * gives a surface at 62.9.
     */
    private static final double WATER_SURFACE_OFFSET = 0.9;
    private static final long STREAK_FLAG_MS = 150;
    private static final long STREAK_RESET_MS = 5000;
    /**
     * Passed to graceOrDiscard on every move that does not extend the streak.
     */
    private static final long ACCUMULATION_GRACE_MS = 400;
    private static final long JUMP_HOP_FLAG_MS = 900;
    private static final long TELEPORT_GRACE_MS = 600;
    private final TeleportGraceTracker teleportGraceTracker = new TeleportGraceTracker();
    /**
     * Passed to recordQualifyingTick as the cap on how much one move may add.
     */
    private static final long ACCUMULATION_TICK_CAP_MS = 250;
    /**
     * A last dy within ±0.02 counts as hovering and gets the shorter threshold.
     */
    private static final double MAX_HOVER_DELTA_Y = 0.02;

    private final StreakTracker streakTracker = new StreakTracker();


    public Jesus(ViolationManager violationManager) {
        super("Jesus", "Movement", violationManager);
    }

    @Override
    public void onMove(PlayerMoveEvent event, PlayerData data) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();

        Location feet = event.getTo();

        // Exempt players lose their streak outright instead of having it paused.
        if (JesusExemption.isExempt(player)) {
            streakTracker.remove(uuid);
            return;
        }

        FeetWaterClassifier.FeetState feet_state = FeetWaterClassifier.classify(feet);

        // Every move just makes sure the idle watcher runs; its periodic
        // sampler does the actual work.
        idleWatcher.touch(player,
            IdleHoverDetector::idleSuspect,
            (p, detail) -> { flag(p, detail); SafeLocationTracker.getInstance().teleportToSafety(p); });

        // Feet in water, or anything but air over water, is a normal state: the strict hover
        // counter resets, the streak gets its grace, and the current spot is remembered as safe.
        if (feet_state.feetGenuinelyInWater() || !feet_state.standingInAirAboveWater()) {
            strictHoverTracker.remove(uuid);
            streakTracker.graceOrDiscard(uuid, System.currentTimeMillis(), ACCUMULATION_GRACE_MS);
            SafeLocationTracker.getInstance().recordSafe(player);
            return;
        }

        double surface_y = feet_state.belowBlock().getY() + WATER_SURFACE_OFFSET;
        // Shallow liquid has no depth to sink into, so the timed streak is not used there.
        if (!ShallowWaterDetector.isDeepEnough(feet, surface_y, WATER_SURFACE_OFFSET)) {
            // Shallow liquid under us: only the strict dy == 0 hover check applies.
            if (strictHoverTracker.evaluate(uuid, event.getFrom(), feet, isServerLagging(player))) {
                // On this flag the player is returned to the last recorded safe location.
                flag(player, "hovering (dy=0) in air above water over shallow liquid for 3+ ticks");
                org.braretec.goatanticheat.detection.SafeLocationTracker.getInstance().teleportToSafety(player);
                return;
            }
            // A shallow-water move that passes the strict test is treated as safe and does not
            // extend the streak.
            streakTracker.graceOrDiscard(uuid, System.currentTimeMillis(), ACCUMULATION_GRACE_MS);
            SafeLocationTracker.getInstance().recordSafe(player);
            return;
        }

        PlayerData.MovementSnapshot[] history = data.getMovementHistory();
        // Vertical motion comes from the stored history, not the event; with no history dy is 0
        // and the move counts as hovering.
        double dy = history.length > 0 ? history[history.length - 1].deltaY() : 0.0;
        boolean hovering = Math.abs(dy) <= MAX_HOVER_DELTA_Y;

        long now = System.currentTimeMillis();
        // Returns the accumulated streak length including this move.
        long air_ms = streakTracker.recordQualifyingTick(uuid, now, ACCUMULATION_TICK_CAP_MS);
        // E.g. dy 0.01 gives the 150 ms threshold; dy 0.2 from a hop gives 900 ms.
        long threshold = hovering ? STREAK_FLAG_MS : JUMP_HOP_FLAG_MS;

        debugLog(player, String.format(
            "standingInAirAboveWater streakMs=%d hovering=%s deltaY=%.4f thresholdMs=%d",
            air_ms, hovering, dy, threshold));

        if (air_ms < threshold) return;

        // Inside the teleport grace the move is kept; outside it the player is set back to where
        // the move began.
        if (!teleportGraceTracker.isActive(uuid, now)) {
            event.setTo(event.getFrom());
        }

        String detail = hovering
            ? String.format("standing in air directly above water for %dms", air_ms)
            : String.format("jump-hopping in air above water without ever sinking for %dms", air_ms);
        flag(player, detail);

        if (hovering) {
            org.braretec.goatanticheat.detection.SafeLocationTracker.getInstance().teleportToSafety(player);
        } else {
            // A hopper is sunk instead: placed 0.3 above the block below the feet, under the 0.9
            // surface, and pushed downward.
            Location sink_to = feet.clone();
            sink_to.setY(feet_state.belowBlock().getY() + 0.3);
            // Teleport errors are swallowed so the downward velocity is still applied.
            try { player.teleportAsync(sink_to); } catch (Exception ignored) {}
            player.setVelocity(new Vector(0, -0.6, 0));
        }
        // Opens a 600 ms window in which later flags do not revert the move, and restarts the
        // streak from zero.
        teleportGraceTracker.extend(uuid, now, TELEPORT_GRACE_MS);
        streakTracker.resetTo(uuid, now, 0);
    }

    private final StrictHoverTracker strictHoverTracker = new StrictHoverTracker();

    /**
     * Samples every 20 ticks and fires after 4 suspect samples in a row that all stay within 0.25
     * blocks of the first.
     */
    private final MovementPhysics.IdleAirWatcher idleWatcher = new MovementPhysics.IdleAirWatcher(20, 4, 0.25);

/**
 * Besides this check's own trackers, also clears the shared safe-location record for the player.
 */
@Override
    public void clearData(UUID uuid) {
        super.clearData(uuid);
        streakTracker.remove(uuid);
        strictHoverTracker.remove(uuid);
        idleWatcher.remove(uuid);
        teleportGraceTracker.remove(uuid);
        org.braretec.goatanticheat.detection.SafeLocationTracker.getInstance().clearData(uuid);
    }


}
