package org.braretec.goatanticheat.check.world.blockreach;

import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * Wall-interact detection via Bukkit raytrace — an interaction with
 * {@code target} is "behind a wall" when the first block the eye ray hits,
 * along the line to the target centre, is more than 1 block (Manhattan)
 * away from the target.
 */
public final class WallInteractDetector {

    private WallInteractDetector() {}

    /**
     * @return true when the ray from the eye towards the target hits a block
     *         more than 1 Manhattan step away from the target.
     */
    public static boolean isBlockedByWall(Player player, Location eye, Block target, double distanceToTarget) {
        /* Very-close targets are never treated as behind a wall. */
        if (distanceToTarget < 0.5) return false;
        /* Ray direction: eye to target block centre. */
        Vector direction = target.getLocation().add(0.5, 0.5, 0.5).toVector().subtract(eye.toVector()).normalize();
        // The ray stops 0.3 short of the target distance. Fluids and passable blocks are ignored.
        RayTraceResult hit = player.getWorld()
                .rayTraceBlocks(eye, direction, distanceToTarget - 0.3, FluidCollisionMode.NEVER, true);
        // No block hit within range means a clear line, so there is no wall.
        if (hit == null || hit.getHitBlock() == null) return false;
        Block hitBlock = hit.getHitBlock();
        /* Hitting the target or a block within 1 Manhattan step of it
         * does not count as a wall. */
        int dx = Math.abs(hitBlock.getX() - target.getX());
        int dy = Math.abs(hitBlock.getY() - target.getY());
        int dz = Math.abs(hitBlock.getZ() - target.getZ());
        // Only the target and its six face neighbours pass. A diagonal neighbour such as (1, 1, 0)
        // away sums to 2 and counts as a wall.
        return dx + dy + dz > 1;
    }
}
