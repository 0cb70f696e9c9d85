package org.braretec.goatanticheat.check.combat.reachwallinteract;

import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * Pure geometry helpers for the reach-through-wall checks. All are stateless
 * static methods.
 */
public final class WallInteractGeometry {

    private WallInteractGeometry() {}

    /** Clamp a value into [min, max]. Used by the geometric distance helpers. */
    public static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Distance from a player eye point to the closest point on an entity
     * bounding box. Returns 0 when the eye sits inside the box on every axis.
     */
    public static double eyeToBoxDistance(Vector eye, BoundingBox box) {
        double closestX = clamp(eye.getX(), box.getMinX(), box.getMaxX());
        double closestY = clamp(eye.getY(), box.getMinY(), box.getMaxY());
        double closestZ = clamp(eye.getZ(), box.getMinZ(), box.getMaxZ());
        return Math.sqrt(
                Math.pow(eye.getX() - closestX, 2)
                        + Math.pow(eye.getY() - closestY, 2)
                        + Math.pow(eye.getZ() - closestZ, 2));
    }

    /**
     * Whether a solid block sits between the eye and the given
     * hitbox-closest point.
     *
     * <p>The ray is cut 0.3 short of the target distance.
     */
    public static boolean isBlockedByWall(Location eyeLoc,
                                          Entity target,
                                          double closestX,
                                          double closestY,
                                          double closestZ,
                                          double distanceToTarget) {
        Vector aimPoint = new Vector(closestX, closestY, closestZ);
        Vector direction = aimPoint.clone().subtract(eyeLoc.toVector()).normalize();
        RayTraceResult hit = target.getWorld().rayTraceBlocks(
                eyeLoc,
                direction,
                distanceToTarget - 0.3,
                FluidCollisionMode.NEVER,
                true);
        if (hit == null || hit.getHitBlock() == null) return false;

        // A hit block at, or face-adjacent to, the aim point's block doesn't count as a wall.
        Block hitBlock = hit.getHitBlock();
        Block targetBlock = new Location(target.getWorld(), closestX, closestY, closestZ).getBlock();
        int dx = Math.abs(hitBlock.getX() - targetBlock.getX());
        int dy = Math.abs(hitBlock.getY() - targetBlock.getY());
        int dz = Math.abs(hitBlock.getZ() - targetBlock.getZ());
        return dx + dy + dz > 1;
    }
}
