package org.braretec.goatanticheat.check.combat.tpaura;

import org.bukkit.Location;

/**
 * Độ dài bước nhảy ngang của một lần di chuyển.
 */
public final class JumpGeometry {

    private JumpGeometry() {}

    /**
     * Horizontal distance from {@code from} to {@code to}, or -1 when there is no usable
     * measurement (missing end point, different worlds, NaN coordinates).
     */
    public static double horizontalJump(Location from, Location to) {
        if (from == null || to == null || from.getWorld() != to.getWorld()) return -1;
        double jump = Math.hypot(to.getX() - from.getX(), to.getZ() - from.getZ());
        return Double.isNaN(jump) ? -1 : jump;
    }
}
