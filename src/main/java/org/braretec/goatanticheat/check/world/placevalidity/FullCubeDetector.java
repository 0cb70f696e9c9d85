package org.braretec.goatanticheat.check.world.placevalidity;

import org.bukkit.block.Block;
import org.bukkit.util.BoundingBox;

/**
 * Pure-API helper that distinguishes "the clicked block is one contiguous
 * solid box, so any point (lcx, lcy, lcz) in [0,1]^3 that's on the reported
 * face's plane is reachable" from "the block has chamfered geometry where the
 * real surface is smaller than the bounding box".
 *
 * Returning false here means the cursor-plane checks should be skipped for
 * this block.
 *
 * This is NOT a true voxel-shape occlusion check. It's a conservative
 * Bukkit-API proxy:
 *   - block must be "occluding"
 *   - its BoundingBox must be the unit cube (1,1,1) within epsilon
 * Any failure while querying the block counts as "not a full cube".
 */
public final class FullCubeDetector {

    /**
     * This only absorbs floating-point noise in the box widths; any real shape difference is far
     * larger.
     */
    private static final double EPS = 1.0e-6;

    private FullCubeDetector() {}

    public static boolean isFullCube(Block b) {
        try {
            // The cheap material test comes first, so only occluding types reach the bounding-box
            // query.
            if (!b.getType().isOccluding()) return false;
            // The box is in world coordinates, so only the widths and height are compared, not the
            // min or max corners.
            BoundingBox bb = b.getBoundingBox();
            return Math.abs(bb.getWidthX() - 1.0) < EPS
                    && Math.abs(bb.getHeight() - 1.0) < EPS
                    && Math.abs(bb.getWidthZ() - 1.0) < EPS;
        } catch (Throwable t) {
            // Any throwable counts as "not a full cube", which makes callers skip their check
            // instead of flagging.
            return false;
        }
    }
}
