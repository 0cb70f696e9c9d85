package org.braretec.goatanticheat.check.world;

import com.comphenix.protocol.PacketType;

import java.util.UUID;

import org.bukkit.FluidCollisionMode;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;
import org.braretec.goatanticheat.check.Check;
import org.braretec.goatanticheat.check.world.placevalidity.AimMissCalculator;
import org.braretec.goatanticheat.check.world.placevalidity.CursorFaceValidator;
import org.braretec.goatanticheat.check.combat.reachwallinteract.WallInteractGeometry;
import org.braretec.goatanticheat.check.world.placevalidity.UseItemOnHitReader;
import org.braretec.goatanticheat.config.ConfigManager;
import org.braretec.goatanticheat.core.GoatAntiCheat;
import org.braretec.goatanticheat.detection.BedrockPlayerDetector;

/**
 * All checks live in one class:
 *  1. Reach
 *  2. Rotation Mismatch
 *  3. Cursor / Face Mismatch - the interaction point reported for a
 *     right-clicked block must lie on the clicked face within its bounds.
 *  4. Cursor Out of Bounds - the USE_ITEM_ON packet is read directly and
 *     flagged when the hit vector is far from the clicked block.
 */
public class PlaceValidity extends Check implements Listener {

    /**
     * Maximum reach in blocks before the ping-dependent allowance is added.
     */
    private static final double BASE_MAX_REACH = 6.0;
    private static final double MAX_AIM_MISS_DEGREES = 15.0;

    public PlaceValidity(org.braretec.goatanticheat.violation.ViolationManager violationManager) {
        super("PlaceValidity", "World", violationManager);
    }

    @EventHandler
    public void onBlockPlace(BlockPlaceEvent event) {
        if (!this.isEnabled()) return;
        if (event.isCancelled()) return;
        // Scaffolding placements are skipped.
        if (event.getItemInHand().getType() == Material.SCAFFOLDING) return;

        Player player = event.getPlayer();
        
        // Separate Bedrock and Java players - only check Java
        org.braretec.goatanticheat.config.ConfigManager configManager = org.braretec.goatanticheat.config.ConfigManager.getInstance();
        // Geyser support counts as enabled when the key is missing, so Bedrock detection runs by
        // default.
        boolean geyserEnabled = configManager.getConfig().getBoolean("features.geyser-support.enabled", true);
        boolean isBedrock = geyserEnabled && org.braretec.goatanticheat.detection.BedrockPlayerDetector.getInstance().isBedrockPlayer(player);
        
        if (isBedrock) {
            debugLog(player, "[GoatAC-Debug] Player=" + player.getName() + 
                " Platform=BEDROCK Check=PlaceValidity Action=EXEMPT");
            return; // Bedrock players are exempt from this check
        }
        
        debugLog(player, "[GoatAC-Debug] Player=" + player.getName() + 
            " Platform=JAVA Check=PlaceValidity Action=CHECK");
        
        if (player.getGameMode() == GameMode.CREATIVE) return;

        // If Scaffold already claimed this placement, skip.
        Location scaffoldClaimed = Scaffold.lastPlaceClaimedBy.get(player.getUniqueId());
        // A placement recorded by Scaffold at this exact location is left to that check so it is
        // not counted twice.
        if (scaffoldClaimed != null && scaffoldClaimed.equals(event.getBlockPlaced().getLocation())) {
            return;
        }

        // 1: Reach. Geometric only - no extra block raytrace here.
        Vector eye = player.getEyeLocation().toVector();
        BoundingBox box = event.getBlockPlaced().getBoundingBox();
        double dist = WallInteractGeometry.eyeToBoxDistance(eye, box);

        // The limit is the base reach plus the allowance returned by pingCompensation.
        double maxReach = BASE_MAX_REACH + pingCompensation(player, 0.15, 0.4);
        if (dist > maxReach) {
            if (confirmationTracker.recordAndCheck(player.getUniqueId(), getConfirmationsNeeded())) {
                flag(player, String.format("place beyond reach: dist=%.2f max=%.2f", dist, maxReach));
            }
            // Returning here keeps a placement already flagged for reach from also being counted
            // by the rotation check.
            return;
        }

        // 2: Rotation. Flag only when the aim is angularly off AND the look
        // raytrace does not land near the placed block.
        // Cheap check: direction to the placed block's center vs. player look.
        Vector lookDirection = player.getEyeLocation().getDirection().normalize();
        Double angle = AimMissCalculator.angleToBoxCenterDegrees(eye, lookDirection, box);
        if (angle == null) return; // degenerate geometry

        if (angle > MAX_AIM_MISS_DEGREES) {
            // If the look direction still hits a block within 2 blocks of the
            // placement, don't flag.
            RayTraceResult rt = player.getWorld().rayTraceBlocks(
                player.getEyeLocation(), lookDirection,
                maxReach, FluidCollisionMode.NEVER, false);

            // A null result or no hit block counts as a mismatch, as does a hit block more than 2
            // blocks from the placed one.
            boolean raycastMismatch = rt == null || rt.getHitBlock() == null
                    || rt.getHitBlock().getLocation().distance(event.getBlockPlaced().getLocation()) > 2;

            if (raycastMismatch) {
                if (confirmationTracker.recordAndCheck(player.getUniqueId(), getConfirmationsNeeded())) {
                    flag(player, String.format("place rotation mismatch: angle=%.1f dist=%.2f",
                            angle, dist));
                }
            } else if (ConfigManager.getInstance().isDebug()) {
                GoatAntiCheat.getInstance().getLogger()
                        .info("[PlaceValidity-Debug] " + player.getName() + " angle=" + angle
                                + " but raytrace confirmed aim near placement - not flagging. dist=" + dist);
            }
        }
    }

    /**
     * Cursor Out of Bounds + Face Mismatch, checked at MONITOR priority
     * on right clicks on a block.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onInteractCursor(PlayerInteractEvent event) {
        // Throwable is swallowed so nothing from this check propagates into the interaction event.
        try {
            if (!this.isEnabled()) return;
            if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
            Block clicked = event.getClickedBlock();
            Location ip = event.getInteractionPoint();
            BlockFace face = event.getBlockFace();
            if (clicked == null || ip == null || face == null) return;

            Player player = event.getPlayer();

            // Bedrock players are exempt
            ConfigManager configManager = ConfigManager.getInstance();
            boolean geyserEnabled = configManager.getConfig().getBoolean("features.geyser-support.enabled", true);
            if (geyserEnabled && BedrockPlayerDetector.getInstance().isBedrockPlayer(player)) return;

            // Coordinates are relative to the clicked block's minimum corner; e.g. point (10.5,
            // 65.0, -3.5) on block (10, 64, -4) gives (0.5, 1.0, 0.5).
            double rx = ip.getX() - clicked.getX();
            double ry = ip.getY() - clicked.getY();
            double rz = ip.getZ() - clicked.getZ();
            String problem = CursorFaceValidator.validate(rx, ry, rz, face, clicked, CURSOR_BOUNDS_EPS, CURSOR_PLANE_EPS);
            if (problem == null) return;

            String detail = String.format("%s: face=%s cursor=(%.3f,%.3f,%.3f) block=%s",
                    problem, face, rx, ry, rz, clicked.getType());
            debugLog(player, "PlaceValidity cursor: " + detail);
            // A confirmation count of 1 flags on the first detection, unlike reach and rotation,
            // which use the configured count.
            if (confirmationTracker.recordAndCheck(player.getUniqueId(), 1)) {
                flag(player, "Cursor", detail + " (GoatClient PlaceValidity signature)", 1.5);
            }
        } catch (Throwable ignored) {
            // never break interaction flow
        }
    }

    /**
     * Tolerances in blocks passed to CursorFaceValidator for the bounds and face-plane tests.
     */
    private static final double CURSOR_BOUNDS_EPS = 0.01;
    private static final double CURSOR_PLANE_EPS = 0.01;

    private final UseItemOnHitReader useItemOnHitReader = new UseItemOnHitReader();

    @Override
    public void onPacket(com.comphenix.protocol.events.PacketEvent event,
                         org.braretec.goatanticheat.data.PlayerData data) {
        if (!this.isEnabled()) return;
        if (event.getPacketType() != PacketType.Play.Client.USE_ITEM_ON) return;

        Player player = event.getPlayer();
        if (player == null) return;

        double[] rel = useItemOnHitReader.readRelativeHit(event);
        if (rel == null) return;

        // Only hit vectors that UseItemOnHitReader judges far from the block's center go on to be
        // flagged.
        if (!UseItemOnHitReader.isFarFromCenter(rel)) return;

        // Impossibly far hit vector
        String detail = String.format("USE_ITEM_ON cursor far outside the clicked block: rel=(%.3f,%.3f,%.3f)",
                rel[0], rel[1], rel[2]);

        // Flag on the player's entity scheduler, off the packet thread.
        UUID id = player.getUniqueId();
        // The task runs one tick later on the player's entity scheduler; null is passed as the
        // retired callback.
        org.braretec.goatanticheat.scheduler.GoatSchedulerProvider.get().runEntityTask(
                GoatAntiCheat.getInstance(), player, () -> {
            debugLog(player, "PlaceValidity farHit: " + detail);
            if (confirmationTracker.recordAndCheck(id, 1)) {
                flag(player, "Cursor", detail + " (GoatClient PlaceValidity farHit signature)", 1.5);
            }
        }, null, 1L);
    }
}
