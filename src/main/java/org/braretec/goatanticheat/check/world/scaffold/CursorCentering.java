package org.braretec.goatanticheat.check.world.scaffold;

/**
 * Pure geometric helpers for cursor-centering exploit detection.
 *
 * Block-face axes (BlockFace.getModX/Y/Z) are INTEGERS in {-1, 0, +1}. The
 * cursor coordinate along the hit axis is a FLOAT in [0, 1].
 *
 * {@link #axisIs(double, int, double)} returns true iff the cursor
 * coordinate is within tolerance of the EXPECTED coordinate for that
 * integer axis value:
 *   modAxis == +1  -> expected 1.0 (face is +N facing)
 *   modAxis == -1  -> expected 0.0 (face is -N facing)
 *   modAxis ==  0  -> expected 0.5 (axis lies in the face plane)
 *
 * Constants document the per-check tolerances.
 */
public final class CursorCentering {

    private CursorCentering() {}

    /** Per-axis tolerance for a "perfect" tangential cursor on a surface face. */
    public static final double W_TANGENT_EPS = 0.002;

    /** Tolerance on the NORMAL axis from the expected face plane (0 or 1
     *  depending on face). Also the minimum tolerance applied by
     *  {@link #axisIs} on non-zero axes. */
    public static final double W_NORMAL_EPS = 0.005;

    /** Tolerance for cursor resolution checks on vertical rays. */
    public static final double W_VERTICAL_RAY_EPS = 0.03;

    /**
     * @param v       cursor coord along this axis
     * @param modAxis block-face mod for this axis (+1, 0, -1)
     * @param eps     tolerance in block-fraction [0..1]
     */
    public static boolean axisIs(double v, int modAxis, double eps) {
        // Any positive mod maps to 1.0 and any negative mod to 0.0, so the magnitude is ignored.
        double expected = modAxis > 0 ? 1.0 : (modAxis < 0 ? 0.0 : 0.5);
        // For modAxis == 0 the given eps is used as is; on the face-normal
        // axis the tolerance is never below W_NORMAL_EPS.
        return Math.abs(v - expected) <= (modAxis == 0 ? eps : Math.max(eps, W_NORMAL_EPS));
    }
}
