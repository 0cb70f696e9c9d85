/*
 * Tests positions for overlap with solid blocks along two paths that share one cooldown and one
 * confirmation tracker. The move path checks each event destination on the calling thread. The
 * packet path reads client-claimed coordinates, filters them through the claimed-cell tracker, and
 * schedules the block lookup on the player's entity thread. Both paths call the same
 * OverlapFinder, which is given the break and falling-block trackers that the two event handlers
 * feed. A detection is ignored while an episode is marked flagged. Otherwise it must pass the
 * confirmation tracker, then it flags and marks the episode.
 */
package org.braretec.goatanticheat.check.movement;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.PacketEvent;

import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.braretec.goatanticheat.check.Check;
import org.braretec.goatanticheat.check.movement.phase.ClaimedCellTracker;
import org.braretec.goatanticheat.check.movement.phase.GravityLandingTracker;
import org.braretec.goatanticheat.check.movement.phase.OverlapFinder;
import org.braretec.goatanticheat.check.movement.phase.OverlapFlagCooldown;
import org.braretec.goatanticheat.check.movement.phase.RecentlyBrokenTracker;
import org.braretec.goatanticheat.core.GoatAntiCheat;
import org.braretec.goatanticheat.data.PlayerData;
import org.braretec.goatanticheat.detection.ExemptionManager;
import org.braretec.goatanticheat.scheduler.GoatSchedulerProvider;
import org.braretec.goatanticheat.violation.ViolationManager;

/**
 * Detects clients whose position places the bounding box inside a
 * solid block (noclip/phase).
 *
 * <p>Two detection paths:
 *
 * <ul>
 *   <li>{@link #onMove}: the destination of each move event is tested
 *       for overlap with solid blocks.</li>
 *   <li>{@link #onPacket}: every client-claimed position in a
 *       POSITION(_LOOK) packet is tested for overlap on the player's
 *       entity thread.</li>
 * </ul>
 */
public class Phase extends Check implements Listener {

    /**
     * Shared by both paths: after either path flags, further overlaps from either path are ignored
     * until clearEpisode runs, so one noclip episode yields a single flag.
     */
    private final OverlapFlagCooldown overlapFlagCooldown = new OverlapFlagCooldown();
    private final RecentlyBrokenTracker recentlyBrokenTracker = new RecentlyBrokenTracker();
    private final GravityLandingTracker gravityLandingTracker = new GravityLandingTracker();
    /**
     * The finder receives the same tracker instances that onBreak and onFallingBlockLand update,
     * so block changes seen by those handlers reach every overlap test.
     */
    private final OverlapFinder overlapFinder =
            new OverlapFinder(recentlyBrokenTracker, gravityLandingTracker);
    private final ClaimedCellTracker claimedCellTracker = new ClaimedCellTracker();

    public Phase(ViolationManager violationManager) {
        super("Phase", "Movement", violationManager);
    }

    @Override
    public void onMove(PlayerMoveEvent event, PlayerData data) {
        Player player = event.getPlayer();
        UUID id = player.getUniqueId();
        if (ExemptionManager.getInstance().isExemptAny(id)) {
            return;
        }

        // Cheap pre-filter first: position barely changed -> nothing to analyse.
        Location movedFrom = event.getFrom();
        Location movedTo = event.getTo();
        // distanceSquared under 0.0025 means the move covered less than 0.05 blocks. The
        // same-world test runs first because Bukkit's distanceSquared throws when the two
        // locations are in different worlds, so a world change always goes on to the checks below.
        if (movedTo == null || (movedFrom.getWorld() == movedTo.getWorld()
                && movedFrom.distanceSquared(movedTo) < 0.0025)) {
            return;
        }

        if (player.getAllowFlight() || player.isInsideVehicle() || data.isTeleportExempt()) {
            return; // creative/spectator fly, vehicle sync, teleport wind-down: expected noclip
        }
        if (isServerLagging(player)) {
            return;
        }

        // Test the move destination against solid blocks.
        Block hit = overlapFinder.findOverlap(player, movedTo, id);
        if (hit != null) {
            onPhaseDetected(player, id, hit);
        } else {
            // Overlap-free tick -> reset fuse, episodes over
            confirmationTracker.clear(id);
                            // Ending the episode here lets the move path flag again on a later
                            // overlap. The packet path instead clears it on a 40-tick timer.
                            overlapFlagCooldown.clearEpisode(id);
        }
    }

    /**
     * Scans every client-claimed position for overlap with solid
     * blocks, deferring the block lookup to the player's entity thread.
     */
    @Override
    public void onPacket(PacketEvent event, PlayerData data) {
        try {
            if (!isEnabled()) {
                                return;
                        }
            PacketType type = event.getPacketType();
            if (type != PacketType.Play.Client.POSITION && type != PacketType.Play.Client.POSITION_LOOK) {
                return;
            }
            Player player = event.getPlayer();
            if (player == null || data == null) {
                                return;
                        }

            // Doubles 0, 1 and 2 of a POSITION or POSITION_LOOK packet are the claimed x, y and z.
            double x = event.getPacket().getDoubles().read(0);
            double y = event.getPacket().getDoubles().read(1);
            double z = event.getPacket().getDoubles().read(2);
            // A NaN coordinate is dropped before it reaches the cell tracker or the block math.
            if (Double.isNaN(x) || Double.isNaN(y) || Double.isNaN(z)) {
                                return;
                        }

            UUID id = player.getUniqueId();
            // Runs before the teleport exemption check, so the tracker records the latest claimed
            // position even while the player is exempt. Only a position the tracker reports as
            // changed continues.
            if (!claimedCellTracker.recordAndChanged(id, x, y, z)) {
                                return;
                        }
            if (data.isTeleportExempt()) {
                                return;
                        }

            // The block lookup is deferred to the player's entity thread at delay 0. The
            // coordinates and data are captured in the lambda, so the task sees the packet's
            // values rather than the player's later position.
            GoatSchedulerProvider.get().runEntityTask(GoatAntiCheat.getInstance(), player, () -> checkClaimedPosition(player, id, x, y, z, data), null, 0L);
        } catch (Throwable ignored) {
            // Packet API/shape mismatch must not affect the server.
        }
    }

    /**
     * Repeats the exemption checks on the entity thread, because the player may have logged off,
     * started flying, entered a vehicle or become exempt between the packet and this task.
     */
    private void checkClaimedPosition(Player player, UUID id, double x, double y, double z, PlayerData data) {
        if (!player.isOnline()
                || player.getAllowFlight()
                || player.isInsideVehicle()
                || player.getGameMode() == GameMode.SPECTATOR
                || data.isTeleportExempt()
                || ExemptionManager.getInstance().isExemptAny(id)
                || isServerLagging(player)) {
            return;
        }

        World w = player.getWorld();
        // Converts block coordinates to chunk coordinates by flooring and shifting right by 4. For
        // example, x = -0.5 floors to -1, and -1 >> 4 is chunk -1. An unloaded chunk ends the
        // check here, before any block in it is read.
        if (!w.isChunkLoaded(((int) Math.floor(x)) >> 4, ((int) Math.floor(z)) >> 4)) {
                        return;
                }

        Location claimed = new Location(w, x, y, z);
        Block hit = overlapFinder.findOverlap(player, claimed, id);
        if (hit == null) {
            return;
        }

        debugLog(player, String.format(
                "claimed position (%.2f,%.2f,%.2f) overlaps %s - server would reject this move",
                x, y, z, hit.getType()));

        if (overlapFlagCooldown.isFlagged(id)) {
            return;
        }
        // Caps the packet path at two confirmations. A configured value of 5 becomes 2, and a
        // value of 1 stays 1, so claimed positions can flag sooner than move events.
        if (confirmationTracker.recordAndCheck(id, Math.min(2, getConfirmationsNeeded()))) {
            flag(
                    player,
                    String.format(
                            "client claimed position inside solid %s at (%d,%d,%d) (noclip)",
                            hit.getType(), hit.getX(), hit.getY(), hit.getZ()));
            overlapFlagCooldown.markFlagged(id);

            // Clear the flag episode after 40 ticks so a later noclip can flag again.
            GoatSchedulerProvider.get().runEntityTask(GoatAntiCheat.getInstance(), player, () -> overlapFlagCooldown.clearEpisode(id), null, 40L);
        }
    }

    /**
     * Decision step for the move path. It uses the full configured confirmation count and
     * schedules no timed clear, so the episode ends only on an overlap-free move in onMove or in
     * clearData.
     */
    private void onPhaseDetected(Player player, UUID id, Block block) {
        debugLog(player, "bounding box overlaps full-cube solid block at "
                + block.getX() + "," + block.getY() + "," + block.getZ());
        if (overlapFlagCooldown.isFlagged(id)) {
            return;
        }
        if (confirmationTracker.recordAndCheck(id, getConfirmationsNeeded())) {
            flag(player, String.format("position overlaps solid %s at (%d,%d,%d)",
                    block.getType(), block.getX(), block.getY(), block.getZ()));
            overlapFlagCooldown.markFlagged(id);
        }
    }

    @EventHandler
    public void onBreak(BlockBreakEvent event) {
        // Forwarded so the overlap finder can account for blocks that were broken recently.
        recentlyBrokenTracker.onBreak(event);
    }

    @EventHandler
    public void onFallingBlockLand(EntityChangeBlockEvent event) {
        // Forwarded so the overlap finder can account for falling blocks that have just landed.
        gravityLandingTracker.onFallingBlockLand(event);
    }

    @Override
    public void clearData(UUID playerId) {
        // The superclass clears the shared state first, then this check's own per-player trackers
        // are released.
        super.clearData(playerId);
        recentlyBrokenTracker.remove(playerId);
        overlapFlagCooldown.clearEpisode(playerId);
        claimedCellTracker.remove(playerId);
    }
}
