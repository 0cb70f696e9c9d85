package org.braretec.goatanticheat.check.world.airplace;

import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public final class FaceRayTracer {

    private FaceRayTracer() {}

    /**
     * Casts a view ray from the player to verify which block their crosshair hits.
     * Returns true if the ray hits a block within 1 block Manhattan distance of {@code against}.
     */
    public static boolean reachesFace(Player p, Block against) {
        Location eye = p.getEyeLocation();
        Vector dir  = eye.getDirection();
        // Six-block ray that passes through fluids but stops on passable blocks, because
        // ignorePassableBlocks is false.
        RayTraceResult ray = p.getWorld().rayTraceBlocks(
                eye, dir, 6.0,
                FluidCollisionMode.NEVER, false
        );
        // No hit within range counts as not reaching.
        if (ray == null || ray.getHitBlock() == null) return false;
        Block hit = ray.getHitBlock();
        int dx = Math.abs(hit.getX() - against.getX());
        int dy = Math.abs(hit.getY() - against.getY());
        int dz = Math.abs(hit.getZ() - against.getZ());
        // Accepts the block itself or one of its six face neighbours; a diagonal hit at offset
        // (1,1,0) sums to 2 and fails.
        return dx + dy + dz <= 1;
    }
}
