package org.braretec.goatanticheat.check.world;

import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.braretec.goatanticheat.check.Check;

/**
 * BlockReach — distance from eye to block exceeds vanilla reach cap.
 *
 *  • Limits are 4.5 survival / 5.0 creative plus ping compensation.
 *  • Confirmation gate before flagging.
 *  • Debug log: per-interaction distance + cutoff + wall check result.
 *
 * Wall-through detection for INTERACT events: besides distance, the sight
 * line from eye to block is checked against the terrain; if a solid block
 * is in the way, the interaction is flagged as a wall-interact.
 */
public class BlockReach extends Check implements org.bukkit.event.Listener {

    private static final double SURVIVAL_MAX_DISTANCE = 4.5;
    private static final double CREATIVE_MAX_DISTANCE = 5.0;

    public BlockReach(org.braretec.goatanticheat.violation.ViolationManager violationManager) {
        super("BlockReach", "World", violationManager);
    }

    @org.bukkit.event.EventHandler
    public void onInteract(PlayerInteractEvent event) {
        if (!isEnabled()) return;

        // Only check block interaction actions
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        Block block = event.getClickedBlock();
        // Without a clicked block there is nothing to measure.
        if (block == null) return;

        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        if (org.braretec.goatanticheat.detection.ExemptionManager.getInstance().isExemptAny(uuid)) return;

        double maxDistance = player.getGameMode() == GameMode.CREATIVE
                ? CREATIVE_MAX_DISTANCE : SURVIVAL_MAX_DISTANCE;
        Location eye = player.getEyeLocation();
        double dist = org.braretec.goatanticheat.check.world.blockreach.ReachDistance.distanceToBlock(eye, block);
        double cutoff = maxDistance
            + pingCompensation(player, 0.15, 0.30);

        boolean throughWall = org.braretec.goatanticheat.check.world.blockreach.WallInteractDetector
                .isBlockedByWall(player, eye, block, dist);

        // Consumable slack: grant a flat +1.0 blocks while the player is
        // using an item.
        boolean inItemUse = player.isHandRaised();
        double consumableSlackBlocks = inItemUse ? 1.0 : 0.0;
        debugLog(player, String.format("dist=%.2f cutoff=%.2f throughWall=%s consumableSlack=%.1f block=%s",
                dist, cutoff, throughWall, consumableSlackBlocks, block.getType()));

        // Distance takes precedence, so an interaction that is both too far and through a wall
        // records one confirmation, for distance.
        if (dist > (cutoff + consumableSlackBlocks)) {
            if (confirmationTracker.recordAndCheck(uuid, getConfirmationsNeeded())) {
                flag(player, String.format(
                        "dist=%.2f cutoff=%.2f interacting with %s",
                        dist, cutoff, block.getType()));
            }
        } else if (throughWall) {
            // Distance is fine but terrain blocks the sight line — wall-interact.
            if (confirmationTracker.recordAndCheck(uuid, getConfirmationsNeeded())) {
                flag(player, String.format("interacting with %s through solid terrain (wall-interact)", block.getType()));
            }
        }
    }

    @org.bukkit.event.EventHandler
    public void onDig(org.bukkit.event.block.BlockDamageEvent event) {
        if (!isEnabled()) return;
        // Cancelled dig events are skipped; onInteract does not check cancellation.
        if (event.isCancelled()) return;

        Block block = event.getBlock();
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();

        if (org.braretec.goatanticheat.detection.ExemptionManager.getInstance().isExemptAny(uuid)) return;

        double maxDistance = player.getGameMode() == GameMode.CREATIVE ? CREATIVE_MAX_DISTANCE : SURVIVAL_MAX_DISTANCE;
        Location eye = player.getEyeLocation();
        double dist = org.braretec.goatanticheat.check.world.blockreach.ReachDistance.distanceToBlock(eye, block);
        double cutoff = maxDistance
                + pingCompensation(player, 0.15, 0.30);
        debugLog(player, String.format(
                "dig dist=%.2f cutoff=%.2f block=%s", dist, cutoff, block.getType()));
        // Digging gets no consumable slack and no wall test, only the ping-compensated reach.
        if (dist > cutoff) {
            if (confirmationTracker.recordAndCheck(uuid, getConfirmationsNeeded())) {
                flag(player, "Dig",
                        String.format("dist=%.2f cutoff=%.2f breaking %s beyond vanilla block range", dist, cutoff, block.getType()));
            }
        }
    }
}
