package org.braretec.goatanticheat.check.movement.phase;

import java.util.UUID;
import java.util.function.Predicate;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.util.BoundingBox;

/**
 * Tìm khối full-cube solid mà hitbox người chơi chồng lên (noclip/phase), bỏ qua khối vừa bị người
 * chơi phá và khối vừa rơi xuống (cát/sỏi). The geometry core {@link #firstOverlap} is shared with
 * the EnderPearlClip check.
 */
public final class OverlapFinder {

    /** Half of the 0.6-wide player box. */
    private static final double HALF_WIDTH = 0.3;
    /** Insets so a box only touching a face, or off by float noise, is not an overlap. */
    private static final double INSET = 0.001;

    private final RecentlyBrokenTracker recentlyBroken;
    private final GravityLandingTracker gravityLanding;

    public OverlapFinder(RecentlyBrokenTracker recentlyBroken, GravityLandingTracker gravityLanding) {
        this.recentlyBroken = recentlyBroken;
        this.gravityLanding = gravityLanding;
    }

    /**
     * First full-cube solid block overlapping the player's box placed at {@code loc}, or null. The
     * box height follows the current pose (standing, sneaking, swimming).
     */
    public Block findOverlap(Player player, Location loc, UUID id) {
        return firstOverlap(loc, HALF_WIDTH, player.getHeight(), block ->
                FullCubeSolidDetector.isFullCubeSolid(block)
                        && !recentlyBroken.wasRecentlyBroken(id, block)
                        && !gravityLanding.wasRecentlyPlacedByGravity(block));
    }

    /**
     * First block accepted by {@code counts} whose collision shape overlaps the box centred on
     * {@code loc} (feet at its Y), or null. Comparisons are strict, after the insets.
     */
    public static Block firstOverlap(Location loc, double halfWidth, double height, Predicate<Block> counts) {
        World world = loc.getWorld();
        if (world == null) return null;
        double minX = loc.getX() - halfWidth + INSET, maxX = loc.getX() + halfWidth - INSET;
        double minY = loc.getY() + INSET, maxY = loc.getY() + height - INSET;
        double minZ = loc.getZ() - halfWidth + INSET, maxZ = loc.getZ() + halfWidth - INSET;
        for (int bx = (int) Math.floor(minX); bx <= (int) Math.floor(maxX); bx++) {
            for (int by = (int) Math.floor(minY); by <= (int) Math.floor(maxY); by++) {
                for (int bz = (int) Math.floor(minZ); bz <= (int) Math.floor(maxZ); bz++) {
                    Block block = world.getBlockAt(bx, by, bz);
                    if (block.getType().isAir() || !counts.test(block)) continue;
                    // Collision boxes are block-local.
                    for (BoundingBox sb : block.getCollisionShape().getBoundingBoxes()) {
                        if (bx + sb.getMaxX() <= minX || bx + sb.getMinX() >= maxX) continue;
                        if (by + sb.getMaxY() <= minY || by + sb.getMinY() >= maxY) continue;
                        if (bz + sb.getMaxZ() <= minZ || bz + sb.getMinZ() >= maxZ) continue;
                        return block;
                    }
                }
            }
        }
        return null;
    }
}
