/*
 * Detects SafeWalk-style edge protection through three flag decisions that share one confirmation
 * tracker. onMove stores each move's horizontal delta, and onToggleSneak reads it to predict
 * whether the player is heading off support. A sneak-on press counts only when the player is
 * grounded, moving, supported and at a predicted edge, and four presses within 2.5 s can flag
 * Sneak. For grounded, non-sneaking players, onMove runs standEdgeLimit, which counts positions
 * within 0.06 blocks of losing support. While sprinting, it also flags a stall with at least three
 * unsupported corners. A block placement starts a 2 s grace period that both paths honour.
 */
package org.braretec.goatanticheat.check.movement;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.braretec.goatanticheat.check.Check;
import org.braretec.goatanticheat.check.movement.safewalk.CornerSupportDetector;
import org.braretec.goatanticheat.check.movement.safewalk.EdgeGeometry;
import org.braretec.goatanticheat.check.movement.safewalk.EdgeMarginCalculator;
import org.braretec.goatanticheat.check.movement.safewalk.EdgeSneakToggleTracker;
import org.braretec.goatanticheat.check.movement.safewalk.LastMoveTracker;
import org.braretec.goatanticheat.check.movement.safewalk.PlaceGraceTracker;
import org.braretec.goatanticheat.check.movement.safewalk.PositionHistoryTracker;
import org.braretec.goatanticheat.check.movement.safewalk.StandLimitTracker;
import org.braretec.goatanticheat.data.PlayerData;
import org.braretec.goatanticheat.detection.ExemptionManager;
import org.braretec.goatanticheat.violation.ViolationManager;

/**
 * Detects client-side edge protection (SafeWalk) with two flag types:
 *
 * <ul>
 *   <li>{@code Sneak} - auto-sneak at ledges: sneak is toggled on
 *       repeatedly while the predicted next position would leave
 *       support.</li>
 *   <li>{@code Stand} - a non-sneaking player keeps stopping right at
 *       the edge limit, or stalls at an edge with most corners
 *       unsupported while sprinting.</li>
 * </ul>
 */
public class SafeWalk extends Check implements Listener {

    /**
     * Half the 0.6-block width of a player's bounding box, used for corner and edge prediction.
     */
    private static final double HALF_WIDTH = 0.3;
    private static final int MIN_UNSUPPORTED_CORNERS = 3;
    private static final int EDGE_TOGGLES_NEEDED = 4;
    private static final long EDGE_WINDOW_MS = 2500L;
    private static final long PLACE_GRACE_MS = 2000L;
    /**
     * Used both as the distance passed to the margin calculator and as the threshold its result is
     * compared against.
     */
    private static final double EDGE_LIMIT_MARGIN = 0.06;
    private static final int STAND_HITS_NEEDED = 8;
    private static final long STAND_WINDOW_MS = 4000L;

    private final LastMoveTracker lastMoveTracker = new LastMoveTracker();
    private final PlaceGraceTracker placeGraceTracker = new PlaceGraceTracker();
    private final PositionHistoryTracker positionHistoryTracker = new PositionHistoryTracker();
    private final EdgeSneakToggleTracker edgeSneakToggleTracker = new EdgeSneakToggleTracker();
    private final StandLimitTracker standLimitTracker = new StandLimitTracker();

    public SafeWalk(ViolationManager violationManager) {
        super("SafeWalk", "Movement", violationManager);
    }

    @EventHandler
    public void onPlace(BlockPlaceEvent event) {
        // Every timestamp here is milliseconds derived from System.nanoTime, and the grace checks
        // compare against that same clock. Mixing in wall-clock time would break the comparisons.
        placeGraceTracker.markPlaced(event.getPlayer().getUniqueId(), System.nanoTime() / 1_000_000L);
    }

    @EventHandler
    public void onToggleSneak(PlayerToggleSneakEvent event) {
        // Only presses that turn sneak on are counted; releases are ignored.
        if (!isEnabled() || !event.isSneaking()) {
            return;
        }
        Player player = event.getPlayer();
        UUID id = player.getUniqueId();

        if (player.getAllowFlight() || player.isInsideVehicle() || player.isGliding() || player.isSwimming() || !player.isOnGround()) {
            return;
        }

        double[] mv = lastMoveTracker.get(id);
            // Uses the last recorded move from onMove. A horizontal length below 0.05 counts as
            // standing still, so no edge can be predicted. For example, dx = 0.03 and dz = 0.03
            // give about 0.042, and the handler returns.
            if (mv == null || Math.hypot(mv[0], mv[1]) < 0.05) {
                return;
            }

        if (ExemptionManager.getInstance().isExemptAny(id)) {
            return;
        }

        long now = System.nanoTime() / 1_000_000L;
        if (placeGraceTracker.isActive(id, now, PLACE_GRACE_MS)) {
                        return;
                        }

        Location loc = player.getLocation();
        World w = loc.getWorld();
        if (w == null) {
            return;
        }

        // Only count toggles while the player still stands on support.
        if (!MovementPhysics.hasSupport(loc, 0.05)) {
                        return;
                        }
        // Projects the last move vector from the current location, using the bounding-box
        // half-width, to decide whether the next step would leave support.
        boolean edge = EdgeGeometry.predictedEdge(loc, mv, HALF_WIDTH);
        if (!edge) {
                        return;
                        }

        EdgeSneakToggleTracker.Result r = edgeSneakToggleTracker.recordAndCheck(
                id, now, EDGE_WINDOW_MS, EDGE_TOGGLES_NEEDED);
        debugLog(player, "edge sneak toggle " + r.size() + "/" + EDGE_TOGGLES_NEEDED);
        // Because of short-circuit evaluation, a confirmation is recorded only once the toggle
        // window has reached four presses.
        if (r.reached() && confirmationTracker.recordAndCheck(id, getConfirmationsNeeded())) {
            flag(player, "Sneak",
                    "auto-sneak at ledge: sneak toggled on " + EDGE_TOGGLES_NEEDED
                            + "x within " + (EDGE_WINDOW_MS / 1000.0) + "s each time moving off-support (SafeWalk)");
        }
    }

    @Override
    public void onMove(PlayerMoveEvent event, PlayerData data) {
        Player player = event.getPlayer();
        UUID id = player.getUniqueId();

        // Recorded before any exemption returns, so the sneak handler always sees the most recent
        // move delta, even for exempt or airborne players.
        if (event.getTo() != null) {
            lastMoveTracker.record(id,
                    event.getTo().getX() - event.getFrom().getX(),
                    event.getTo().getZ() - event.getFrom().getZ());
        }

        // Sampled on every move, before the early returns, so the stall window keeps a continuous
        // position history.
        PositionHistoryTracker.Sample sample = positionHistoryTracker.recordAndEvaluate(
                id, player.getLocation().getX(), player.getLocation().getZ());

        if (!player.isOnGround()) {
            // The confirmation tracker is shared, so leaving the ground resets progress toward
            // every flag type, Sneak included.
            confirmationTracker.clear(id);
            return;
        }
        if (player.isSneaking()) {
            // A sneaking player stopping at an edge is normal behaviour.
            standLimitTracker.remove(id);
            return;
        }
        if (ExemptionManager.getInstance().isExemptAny(id)) {
            return;
        }
        if (player.getAllowFlight() || player.isInsideVehicle() || player.isGliding() || player.isSwimming()) {
            return;
        }
        if (data.isTeleportExempt()) {
            return;
        }

        // Runs for walking and sprinting players alike; only the corner stall check below requires
        // sprinting.
        standEdgeLimit(player, id);

        if (!player.isSprinting()) {
            // Stall detection only applies while sprinting.
            return;
        }

        Location loc = player.getLocation();
        int unsupportedCorners = CornerSupportDetector.countUnsupportedCorners(loc, HALF_WIDTH);
        // Both conditions must hold: for example, 3 of 4 corners unsupported and a stalled
        // position sample.
        if (unsupportedCorners >= MIN_UNSUPPORTED_CORNERS && sample.stalled()) {
            debugLog(player, String.format(
                    "sprinting, not sneaking, %d/4 corners unsupported, position stalled over recent window at (%.2f,%.2f,%.2f)",
                    unsupportedCorners, loc.getX(), loc.getY(), loc.getZ()));
            if (confirmationTracker.recordAndCheck(id, getConfirmationsNeeded())) {
                        flag(player, "Stand", String.format(
                                "stalled at edge (%d/4 corners unsupported) while sprinting and not sneaking",
                                unsupportedCorners));
                        }
        } else {
            // Any move without a qualifying stall resets the shared confirmations, which also
            // discards progress toward Sneak and the stand-limit flag.
            confirmationTracker.clear(id);
        }
    }

    /**
     * Stand-based edge-limiting: records whether a non-sneaking player's
     * position sits within {@code EDGE_LIMIT_MARGIN} of losing support in
     * any cardinal direction, and flags once STAND_HITS_NEEDED such hits
     * occur within STAND_WINDOW_MS.
     */
    private void standEdgeLimit(Player player, UUID id) {
        Location loc = player.getLocation();
        // The player must be standing on support. Being near a supporting entity, or anything that
        // alters physics, also skips the count.
        if (loc.getWorld() == null || !MovementPhysics.hasSupport(loc, 0.05)) return;
        if (MovementPhysics.nearSupportingEntity(player) || MovementPhysics.altersPhysics(player, loc)) return;

        long now = System.nanoTime() / 1_000_000L;
        if (placeGraceTracker.isActive(id, now, PLACE_GRACE_MS)) {
            standLimitTracker.remove(id); // placed just now - position is still settling
            return;
        }

        boolean atLimit = false;
        double[][] dirs = {{ 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 }};
        for (double[] d : dirs) {
            // Probes the four axis directions. A margin of 0.06 or less in any one of them marks
            // this position as a hit; for example, 0.04 toward +x counts.
            if (EdgeMarginCalculator.marginToLoseSupport(loc, d[0], d[1], EDGE_LIMIT_MARGIN)
                    <= EDGE_LIMIT_MARGIN) {
                atLimit = true;
                break;
            }
        }

        StandLimitTracker.Result r = standLimitTracker.recordAndCheck(
                id, atLimit, now, STAND_WINDOW_MS, STAND_HITS_NEEDED);
        // Returns before logging when the tracker reports that this record was not evaluated.
        if (!r.evaluated()) {
            return;
        }
        debugLog(player, "stand edge-limit " + r.size() + "/" + STAND_HITS_NEEDED);
        // Flags only when the window holds eight hits within 4 s and the shared confirmations also
        // pass.
        if (r.reached() && confirmationTracker.recordAndCheck(id, getConfirmationsNeeded())) {
            flag(player, "Stand", "luôn dừng sát giới hạn mép (<=" + EDGE_LIMIT_MARGIN
                    + " block tới lúc mất chỗ đứng) khi đứng thẳng, không sneak (SafeWalk stand)");
        }
    }

    @Override
    public void clearData(UUID playerId) {
        // Releases every per-player tracker so no position history or window carries over to a
        // later session for the same UUID.
        super.clearData(playerId);
        positionHistoryTracker.remove(playerId);
        lastMoveTracker.remove(playerId);
        edgeSneakToggleTracker.remove(playerId);
        standLimitTracker.remove(playerId);
        placeGraceTracker.remove(playerId);
    }
}
