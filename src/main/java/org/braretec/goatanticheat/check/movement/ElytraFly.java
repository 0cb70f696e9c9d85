/*
 * Flags gliding players for three movement patterns, each gated on no recent propulsion. Using a
 * firework or trident while gliding, or just holding a firework, starts propulsion grace, and
 * while grace lasts the altitude history is cleared each move. Remaining moves first test for
 * velocity override, then require at least 3 blocks above the surface, then record an altitude
 * sample and a speed sample. A speed spike is flagged and ends the move; otherwise a climb is
 * flagged once MIN_SAMPLES are held with a net gain of at least 2.5 and no drops.
 */
package org.braretec.goatanticheat.check.movement;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.ItemStack;
import org.braretec.goatanticheat.check.Check;
import org.braretec.goatanticheat.check.movement.elytrafly.AltitudeHistoryTracker;
import org.braretec.goatanticheat.check.movement.elytrafly.PropulsionGraceTracker;
import org.braretec.goatanticheat.check.movement.elytrafly.SpeedSpikeTracker;
import org.braretec.goatanticheat.check.movement.elytrafly.SurfaceHeightDetector;
import org.braretec.goatanticheat.check.movement.elytrafly.VelocityOverrideTracker;
import org.braretec.goatanticheat.data.PlayerData;
import org.braretec.goatanticheat.detection.ExemptionManager;
import org.braretec.goatanticheat.violation.ViolationManager;

/**
 * Flags gliding players that gain altitude (netGain >= 2.5 with no drops), show a sudden speed
 * spike, or move in a way a velocity push can't explain, all without recent firework/trident
 * propulsion.
 */
public class ElytraFly extends Check implements Listener {

  /**
   * For example, a net gain of 2.4 returns, while 2.6 continues to the drop test.
   */
  private static final double SUSTAINED_CLIMB_THRESHOLD = 2.5;

  // Ignore anything below this height above the actual surface.
  private static final double MIN_HEIGHT_ABOVE_SURFACE_BLOCKS = 3.0;

  private final PropulsionGraceTracker propulsionGraceTracker = new PropulsionGraceTracker();
  private final AltitudeHistoryTracker altitudeHistoryTracker = new AltitudeHistoryTracker();
  private final SpeedSpikeTracker speedSpikeTracker = new SpeedSpikeTracker();
  private final VelocityOverrideTracker velocityOverrideTracker = new VelocityOverrideTracker();

  public ElytraFly(ViolationManager violationManager) {
    super("ElytraFly", "Movement", violationManager);
  }

  @EventHandler
  public void onInteract(PlayerInteractEvent event) {
    // Only propulsion used while already gliding starts grace.
    if (!event.getPlayer().isGliding()) return;
    ItemStack item = event.getItem();
    if (item != null
        && (item.getType() == Material.FIREWORK_ROCKET
            || item.getType() == Material.TRIDENT))
      propulsionGraceTracker.markPropelled(event.getPlayer().getUniqueId());
  }

  @Override
  public void onMove(PlayerMoveEvent event, PlayerData data) {
    Player player = event.getPlayer();
    UUID id = player.getUniqueId();
    if (!player.isGliding()) {
      // The speed-spike tracker is not cleared here; only clearData removes it.
      altitudeHistoryTracker.remove(id);
      velocityOverrideTracker.remove(id);
      // Reset the air-motion history on ground so a re-entry to gliding doesn't diff against a stale/airborne sample.
      return;
    }
    // Returns without clearing history, so samples taken before the teleport stay in the window.
    if (data.isTeleportExempt()) return;

    if (ExemptionManager.getInstance().isExemptAny(id)) {
      altitudeHistoryTracker.remove(id);
      return;
    }

    ItemStack main = player.getInventory().getItemInMainHand();
    ItemStack off = player.getInventory().getItemInOffHand();
    // Holding a rocket in either hand counts as propulsion on every move, even if it is never
    // used.
    if ((main != null && main.getType() == Material.FIREWORK_ROCKET)
        || (off != null && off.getType() == Material.FIREWORK_ROCKET)) {
      propulsionGraceTracker.markPropelled(id);
      altitudeHistoryTracker.remove(id);
      return;
    }

    if (propulsionGraceTracker.isActive(id)) {
      altitudeHistoryTracker.remove(id);
      return;
    }

    Location loc = player.getLocation();

    // Velocity override: movement a server velocity push can't explain.
    if (event.getTo() != null
        && checkVelocityOverride(player, id, event.getFrom(), event.getTo()))
      return;

    // Abort if near the ground.
    double heightAboveSurface = SurfaceHeightDetector.heightAboveSurface(loc);
    // For example, gliding 2.0 blocks above the surface clears the altitude window and returns.
    if (heightAboveSurface < MIN_HEIGHT_ABOVE_SURFACE_BLOCKS) {
      altitudeHistoryTracker.remove(id);
      return;
    }

    // Recorded before the spike check, so the altitude window also grows on moves that end in a
    // spike.
    AltitudeHistoryTracker.Sample sample = altitudeHistoryTracker.record(id, loc.getY());

    SpeedSpikeTracker.Evaluation spikeEval = speedSpikeTracker.recordAndEvaluate(id, loc);

    // Sudden speed spike while gliding
    if (spikeEval.spike()) {
      debugLog(player, String.format("speedSpike recent=%.2f earlierAvg=%.2f",
          spikeEval.recent(), spikeEval.earlierAvg()));
      if (confirmationTracker.recordAndCheck(id, getConfirmationsNeeded()))
        flag(player, String.format(
            "sudden speed spike %.2f -> %.2f while gliding with no propulsion",
            spikeEval.earlierAvg(), spikeEval.recent()));
      // Returns whether or not the confirmation threshold was met, so the altitude test is skipped
      // on any spike move.
      return;
    }

    // Until the window holds MIN_SAMPLES, the move is only logged.
    if (sample.size() < AltitudeHistoryTracker.MIN_SAMPLES) {
      debugLog(player, String.format("y=%.2f samples=%d/%d", loc.getY(), sample.size(), AltitudeHistoryTracker.MIN_SAMPLES));
      return;
    }

    debugLog(player, String.format(
        "y=%.2f netGain=%.2f threshold=%.2f drops=%d",
        loc.getY(), sample.netGain(), SUSTAINED_CLIMB_THRESHOLD, sample.drops()));

    if (sample.netGain() < SUSTAINED_CLIMB_THRESHOLD) return;

    // Any drop in Y within the sampled window rules out a sustained climb.
    if (sample.drops() > 0) return;

    // A qualifying climb still waits for enough confirmations before a flag.
    if (confirmationTracker.recordAndCheck(id, getConfirmationsNeeded()))
      flag(player, String.format(
          "netGain=%.2f while gliding with no recent firework/trident propulsion",
          sample.netGain()));
  }

  /** Velocity override - movement a server velocity packet can't explain. */
  private boolean checkVelocityOverride(Player player, UUID id,
      Location from, Location to) {
    // Server lag is passed into the tracker instead of ending the check.
    VelocityOverrideTracker.Evaluation ev = velocityOverrideTracker.evaluate(player, id, from, to, isServerLagging(player));

    if (!ev.override()) return false;

    debugLog(player, ev.reason());
    // Returns true only when a flag is raised; an unconfirmed override lets onMove go on to the
    // other tests.
    if (confirmationTracker.recordAndCheck(id, getConfirmationsNeeded())) {
      flag(player, ev.reason());
      return true;
    }
    return false;
  }

  @Override
  public void clearData(UUID playerId) {
    // All four trackers are removed here, including the speed-spike tracker that the non-gliding
    // path keeps.
    super.clearData(playerId);
    altitudeHistoryTracker.remove(playerId);
    propulsionGraceTracker.remove(playerId);
    speedSpikeTracker.remove(playerId);
    velocityOverrideTracker.remove(playerId);
  }
}
