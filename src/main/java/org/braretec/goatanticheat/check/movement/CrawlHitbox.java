/*
 * Detects crawl-hitbox abuse from two sources. Client POSITION and POSITION_LOOK packets are read
 * on the packet path, NaN positions are dropped, repeats are filtered by ClaimDedupTracker, and
 * surviving claims are scheduled onto the player's entity thread, where checkClaim reads the
 * world. checkClaim asks whether only a 0.6-high hitbox fits at the claimed feet position for a
 * server pose of standing (1.8) or sneaking (1.5), and counts such hits in ClaimHitTracker before
 * flagging. onMove separately flags a swimming pose with no nearby liquid and no low ceiling.
 */
package org.braretec.goatanticheat.check.movement;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.PacketEvent;

import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.entity.Pose;
import org.bukkit.event.player.PlayerMoveEvent;
import org.braretec.goatanticheat.check.Check;
import org.braretec.goatanticheat.check.movement.crawlhitbox.ClaimDedupTracker;
import org.braretec.goatanticheat.check.movement.crawlhitbox.ClaimHitTracker;
import org.braretec.goatanticheat.check.movement.crawlhitbox.LowCeilingDetector;
import org.braretec.goatanticheat.check.movement.crawlhitbox.NearLiquidDetector;
import org.braretec.goatanticheat.check.movement.crawlhitbox.PoseGeometryChecker;
import org.braretec.goatanticheat.core.GoatAntiCheat;
import org.braretec.goatanticheat.data.PlayerData;
import org.braretec.goatanticheat.detection.ExemptionManager;
import org.braretec.goatanticheat.scheduler.GoatSchedulerProvider;
import org.braretec.goatanticheat.violation.ViolationManager;

/**
 * Packet-position crawl detector: flags clients claiming positions only a crawl hitbox fits while
 * the server pose is standing or sneaking, and a swimming pose with no liquid or low ceiling.
 */
public class CrawlHitbox extends Check {

   /**
    * Four qualifying claims within 2000 ms reach the threshold; for example, four claims in 1.5 s
    * reach it, while three do not.
    */
   private static final int CLAIMS_NEEDED = 4;
   private static final long CLAIM_WINDOW_MS = 2000;

   private final ClaimDedupTracker claimDedupTracker = new ClaimDedupTracker();
   private final ClaimHitTracker claimHitTracker = new ClaimHitTracker();

   public CrawlHitbox(ViolationManager violationManager) {
      super("CrawlHitbox", "Movement", violationManager);
   }

   @Override
   public void onPacket(PacketEvent event, PlayerData data) {
      // Any Throwable is swallowed, so a failure in reading or scheduling silently ends the check
      // for that packet.
      try {
         if (!isEnabled())
            return;
         PacketType type = event.getPacketType();
         if (type != PacketType.Play.Client.POSITION && type != PacketType.Play.Client.POSITION_LOOK)
            return;
         Player player = event.getPlayer();
         if (player == null || data == null)
            return;
         // Doubles 0, 1 and 2 of the movement packet are x, y and z.
         double x = event.getPacket().getDoubles().read(0), y = event.getPacket().getDoubles().read(1); // feet position
         double z = event.getPacket().getDoubles().read(2);
         // Only NaN is filtered here; infinite values continue.
         if (Double.isNaN(x) || Double.isNaN(y) || Double.isNaN(z))
            return;
         UUID id = player.getUniqueId();
         // A fractional millisecond clock for deduplication, unlike the whole-millisecond value
         // used in checkClaim.
         double nowMs = System.nanoTime() / 1_000_000.0;
         // Deduplication runs before the teleport test, so even a teleport-exempt claim is
         // registered with the dedup tracker.
         if (!claimDedupTracker.shouldSchedule(id, x, y, z, nowMs))
            return;
         if (data.isTeleportExempt())
            return;

         // World checks are deferred to the player's entity thread.
         GoatSchedulerProvider.get().runEntityTask(
               GoatAntiCheat.getInstance(), player,
                  () -> checkClaim(player, id, x, y, z, data),
               null, 0L);
      } catch (Throwable ignored) {
      }
   }

   /** Runs on the player's entity thread. */
   private void checkClaim(Player player, UUID id, double x, double y, double z, PlayerData data) {
      // Player state can change between scheduling and execution, so every exclusion is
      // re-evaluated on the entity thread.
      if (!player.isOnline() || player.getAllowFlight() || player.isInsideVehicle() || player.isGliding()
            || player.isSwimming() || player.isSleeping() || player.getGameMode() == GameMode.SPECTATOR
            || data.isTeleportExempt() || ExemptionManager.getInstance().isExemptAny(id) || isServerLagging(player))
         return;
      Pose pose = player.getPose();
      double serverHeight;
      if (pose == Pose.STANDING)
         serverHeight = 1.8;
      else if (pose == Pose.SNEAKING)
         serverHeight = 1.5;
      else
         return; // only standing and sneaking poses are checked
      World w = player.getWorld();
      // Floor before the shift selects the right chunk for negative coordinates: x = -0.5 floors
      // to -1, giving chunk -1, whereas a plain cast would give 0; a claim in an unloaded chunk is
      // dropped without reading blocks.
      if (!w.isChunkLoaded((int) Math.floor(x) >> 4, (int) Math.floor(z) >> 4))
         return;
      if (!PoseGeometryChecker.onlyCrawlFits(w, x, y, z, serverHeight))
         return;
      long now = System.nanoTime() / 1_000_000;
      // Each qualifying claim is recorded, and the tracker reports whether CLAIMS_NEEDED hits fall
      // within CLAIM_WINDOW_MS.
      ClaimHitTracker.Result r = claimHitTracker.recordAndCheck(id, now, CLAIM_WINDOW_MS, CLAIMS_NEEDED);
      debugLog(player, String.format(
            "claimed pose-less gap position (%.2f,%.2f,%.2f) serverPose=%s hits=%d",
            x, y, z, pose, r.size()));
      // Reaching the hit count only records a confirmation; the flag still waits for
      // getConfirmationsNeeded().
      if (r.reached()) {
         if (confirmationTracker.recordAndCheck(id, getConfirmationsNeeded()))
            flag(player, "client claims positions only a 0.6-high (crawl) hitbox fits while server pose is " + pose
                  + " (forced crawl hitbox)");
      }
   }

   @Override
   public void clearData(UUID playerId) {
      super.clearData(playerId);
      claimDedupTracker.remove(playerId);
      claimHitTracker.remove(playerId);
   }

   @Override
   public void onMove(PlayerMoveEvent event, PlayerData data) {
      Player player = event.getPlayer();
      // Only moves with the server-side swimming state are examined.
      if (!player.isSwimming())
         return;
      UUID id = player.getUniqueId();
      if (ExemptionManager.getInstance().isExemptAny(id))
         return;
      if (player.isInsideVehicle() || player.isGliding())
         return;
      if (isServerLagging(player))
         return;
      // Liquid nearby or a low ceiling overhead both count as vanilla sources of the pose.
      if (NearLiquidDetector.isNearLiquid(player) || LowCeilingDetector.isUnderLowCeiling(player))
         return;
      debugLog(player, "isSwimming=true with no nearby liquid and no low ceiling above");
      if (confirmationTracker.recordAndCheck(id, getConfirmationsNeeded()))
         flag(player, "swimming pose reported with no nearby liquid and no low ceiling - no legitimate vanilla source");
   }
}
