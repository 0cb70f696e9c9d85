package org.braretec.goatanticheat.check.world.placevalidity;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;

/**
 * Pure-decision helper for the cursor-geometry check.
 *
 * A block interaction reports a face (the side clicked). The cursor hit
 * coordinates (relative xyz 0..1 within the block) imply a physical ray
 * entering that face's plane. A hit outside [-eps, 1+eps] on any axis is
 * reported as outside the block. Otherwise we only flag when the cursor hit
 * is UNAMBIGUOUSLY on the wrong plane, and we skip any block/face combo where
 * the cursor could legitimately be on multiple planes:
 *  - target block is not a plain full cube (slabs, chamfers, shapes)
 *  - face != NORTH/SOUTH/EAST/WEST/UP/DOWN
 *
 * Pure: takes primitives and a Block; no Bukkit event API.
 */
public final class CursorFaceValidator {

    private CursorFaceValidator() {}

    /**
     * Returns null if consistent (or skipped), otherwise a reason string.
     */
    public static String validate(double rx, double ry, double rz,
                                  BlockFace face, Block clicked,
                                  double boundsEps, double planeEps) {
        // An out-of-range cursor hit is reported on its own, before any face check.
        if (rx < -boundsEps || rx > 1.0 + boundsEps
                || ry < -boundsEps || ry > 1.0 + boundsEps
                || rz < -boundsEps || rz > 1.0 + boundsEps) {
            // This runs before the face and full-cube skips, so out-of-range hits are reported
            // even on slabs or non-cardinal faces.
            return "cursor outside the clicked block";
        }
        int dx = face.getModX();
        int dy = face.getModY();
        int dz = face.getModZ();
        // Only handle the 6 cardinal faces.
        if (Math.abs(dx) + Math.abs(dy) + Math.abs(dz) != 1) {
            return null;
        }
        // isFullCube also returns false when querying the block throws, so such blocks are skipped
        // rather than flagged.
        if (!FullCubeDetector.isFullCube(clicked)) {
            return null;
        }

        // Pick the axis the face is normal to. The cursor MUST be on the
        // matching plane (0 or 1) - within planeEps.
        double along = dx != 0 ? rx : (dy != 0 ? ry : rz);
        // For positive-axis faces (EAST/UP/SOUTH) expected = 1.0; negative = 0.0.
        double expected = (dx + dy + dz > 0) ? 1.0 : 0.0;
        // For example, on face EAST with rx = 0.97 and planeEps 0.01, |0.97 - 1.0| = 0.03 is over
        // the limit and gets flagged.
        if (Math.abs(along - expected) > planeEps) {
            return "cursor not on the reported face (wrong face)";
        }
        return null;
    }
}
