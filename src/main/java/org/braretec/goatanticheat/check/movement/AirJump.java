/*
 * Detects mid-air jumps from player move events by passing each airborne vertical delta to two
 * independent signals that share the inherited per-player confirmationTracker. Before any
 * evaluation, onMove clears both trackers whenever the player is exempt, allowed to fly, gliding,
 * swimming, riding, climbing, in liquid or on ground, so every airborne sequence is judged from a
 * fresh start. onBlockPlace records placements in pillarGraceTracker, whose active state later
 * suppresses the sustained-impulse flag. Each remaining move runs the exact-arc check first, then
 * the impulse tracker, whose SUSTAINED result must pass pillaring grace, a low-ceiling test and a
 * 0.22 minimum impulse before it can flag.
 */
package org.braretec.goatanticheat.check.movement;

import java.util.UUID;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.braretec.goatanticheat.check.Check;
import org.braretec.goatanticheat.check.movement.airjump.ClimbableDetector;
import org.braretec.goatanticheat.check.movement.airjump.ExactJumpArcTracker;
import org.braretec.goatanticheat.check.movement.airjump.JumpArcTracker;
import org.braretec.goatanticheat.check.movement.airjump.LiquidExemptionTracker;
import org.braretec.goatanticheat.check.movement.airjump.LowCeilingDetector;
import org.braretec.goatanticheat.check.movement.airjump.PillarGraceTracker;
import org.braretec.goatanticheat.data.PlayerData;
import org.braretec.goatanticheat.detection.ExemptionManager;
import org.braretec.goatanticheat.violation.ViolationManager;

/**
 * Combines two mid-air jump signals:
 *
 * 1. Exact arc signature: a vanilla ground-jump arc (0.42 impulse) that starts while airborne,
 * evaluated by {@link ExactJumpArcTracker}.
 *
 * 2. Sustained renewed upward impulse mid-air: an upward impulse that is not sustained is treated
 * as a collision correction rather than a second jump.
 */
public class AirJump extends Check implements Listener {

  /**
   * Filled by onBlockPlace and read once per airborne move; removed only in clearData, not on
   * landing.
   */
  private final PillarGraceTracker pillarGraceTracker = new PillarGraceTracker();
  private final LiquidExemptionTracker liquidExemptionTracker = new LiquidExemptionTracker();
  /**
   * Keeps the previous deltas between moves; resetTracking clears it, so a SUSTAINED result can
   * only come from consecutive airborne moves.
   */
  private final JumpArcTracker jumpArcTracker = new JumpArcTracker();
  /**
   * Only soft-reset on ground or exemption; the full removal happens in clearData.
   */
  private final ExactJumpArcTracker exactJumpArcTracker = new ExactJumpArcTracker();

  public AirJump(ViolationManager violationManager) {
    super("AirJump", "Movement", violationManager);
  }


  @EventHandler
  public void onBlockPlace(BlockPlaceEvent event) {
    // Returns early when disabled, so no grace is recorded while the check is off.
    if (!isEnabled()) return;
    if (event.isCancelled()) return; // a cancelled place placed no block, so no pillaring grace
    Player player = event.getPlayer();
    Block placed = event.getBlockPlaced();
    pillarGraceTracker.recordIfBelow(player, placed);
  }

  @Override
  public void onMove(PlayerMoveEvent event, PlayerData data) {
    Player player = event.getPlayer();
    UUID id = player.getUniqueId();

    // Resetting here rather than just returning keeps deltas from before an exemption from pairing
    // with deltas after it.
    if (ExemptionManager.getInstance().isExemptAny(id)) {
      resetTracking(id);
      return;
    }
    if (player.getAllowFlight() || player.isGliding() || player.isSwimming()
        || player.isInsideVehicle() || ClimbableDetector.isOnClimbable(player)
        || liquidExemptionTracker.isInLiquid(player)) {
      resetTracking(id);
      return;
    }
    // Lag returns without a reset, so tracker history survives lagging moves; because this
    // precedes the ground test, a landing seen during lag does not clear state.
    if (isServerLagging(player)) return;
    if (player.isOnGround()) {
      resetTracking(id);
      return;
    }

    // Read before any evaluation but used only in the SUSTAINED branch.
    boolean inPillarGrace = pillarGraceTracker.isActive(id);

    if (event.getTo() == null) return;
    // Positive while rising; for example, a move from y 64.00 to 64.42 gives 0.42, the vanilla
    // jump impulse.
    double deltaY = event.getTo().getY() - event.getFrom().getY();

    // Runs on every airborne move before the impulse tracker, so both signals can record a
    // confirmation on the same move.
    checkExactJumpArc(player, id, event, deltaY);

    JumpArcTracker.Evaluation ev = jumpArcTracker.evaluate(id, deltaY);

    // Only NOT_SUSTAINED and SUSTAINED are handled; any other kind leaves the move unflagged.
    switch (ev.kind()) {
      case NOT_SUSTAINED:
        debugLog(player, String.format(
            "upward impulse not sustained (prevDeltaY=%.3f impulse=%.3f nextDeltaY=%.3f) - collision correction, not a second jump",
            ev.prevDeltaY(), ev.impulseDelta(), ev.nextDeltaY()));
        break;
      case SUSTAINED:
        final double prevDeltaY = ev.prevDeltaY();
        final double impulseDelta = ev.impulseDelta();
        final double nextDeltaY = ev.nextDeltaY();

        if (inPillarGrace) {
          debugLog(player, String.format(
              "renewed upward impulse suppressed - recent block placed directly below (pillaring): prevDeltaY=%.3f deltaY=%.3f",
              prevDeltaY, impulseDelta));
          break;
        }
        if (LowCeilingDetector.hasLowCeiling(player)) {
          debugLog(player, String.format(
              "renewed upward impulse suppressed - low ceiling/tight space (prevDeltaY=%.3f impulse=%.3f)",
              prevDeltaY, impulseDelta));
          break;
        }
        // Filters impulses too small to be a jump; for example, an impulse of 0.15 is only logged,
        // while 0.42 continues.
        if (impulseDelta < 0.22) {
          debugLog(player, String.format(
              "impulse too small for airjump (%.3f)", impulseDelta));
          break;
        }

        debugLog(player, String.format(
            "SUSTAINED renewed upward impulse: prevDeltaY=%.3f impulse=%.3f stillAscending=%.3f",
            prevDeltaY, impulseDelta, nextDeltaY));

        // Asks for one confirmation more than configured; with getConfirmationsNeeded() at 3,
        // recordAndCheck is called with 4.
        if (confirmationTracker.recordAndCheck(id, getConfirmationsNeeded() + 1)) {
          flag(player, String.format(
              "sustained renewed upward impulse mid-air " +
              "(prevDeltaY=%.3f impulse=%.3f stillAscending=%.3f) - no legitimate second jump source",
              prevDeltaY, impulseDelta, nextDeltaY));
        }
        break;
    }
  }

  /**
   * Flags a vanilla ground-jump arc (0.42 impulse) performed without ground, needing at most two
   * confirmations.
   */
  private void checkExactJumpArc(Player player, UUID id, PlayerMoveEvent event, double dy) {
    ExactJumpArcTracker.Evaluation ev = exactJumpArcTracker.evaluate(player, id, event, dy);
    if (ev.shouldFlag()) {
      debugLog(player, String.format("exact air jump arc: 0.42 then dy=%.4f", ev.dy()));
      // Caps the requirement at two: a configured 5 becomes 2, while a configured 1 stays 1.
      if (confirmationTracker.recordAndCheck(id, Math.min(2, getConfirmationsNeeded()))) {
        flag(player, String.format("mid-air jump impulse 0.420 -> %.3f (vanilla ground-jump arc without ground)", ev.dy()));
      }
    }
  }

  /** Soft-resets the exact arc tracker and clears the impulse tracker. */
  private void resetTracking(UUID id) {
    // Soft reset, rather than removal, is used on every ground touch and exemption; clearData
    // removes the entry afterwards.
    exactJumpArcTracker.softReset(id);
    jumpArcTracker.clear(id);
  }

  @Override
  public void clearData(UUID playerId) {
    // resetTracking runs before the removals, so the exact-arc tracker is soft-reset and then
    // removed.
    super.clearData(playerId);
    resetTracking(playerId);
    pillarGraceTracker.remove(playerId);
    liquidExemptionTracker.remove(playerId);
    exactJumpArcTracker.remove(playerId);
  }
}
