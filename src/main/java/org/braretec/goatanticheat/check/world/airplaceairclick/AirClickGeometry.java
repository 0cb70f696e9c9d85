/*
 * Compares a player's last recorded click against the block a placement was made against. It
 * reports whether that click is usable and whether it landed at the exact centre of the block's
 * top face.
 */
package org.braretec.goatanticheat.check.world.airplaceairclick;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;

public final class AirClickGeometry {

    private AirClickGeometry() {}

    public record Geometry(boolean haveCursor, boolean centredUp) {}

    public static Geometry evaluate(AirClickCursorTracker.AirClickInfo info,
                                    long nowMs,
                                    long maxAgeMs,
                                    Block against,
                                    double cursorEps) {
        // A usable click must be no older than maxAgeMs and must lie on exactly the same block
        // coordinates.
        boolean haveCursor = info != null
                && (nowMs - info.atMs()) <= maxAgeMs
                && info.bx() == against.getX()
                && info.by() == against.getY()
                && info.bz() == against.getZ();
        // For example, with an eps of 0.01, rx 0.505 passes while rx 0.52 fails.
        boolean centredUp = haveCursor
                && info.face() == BlockFace.UP
                && Math.abs(info.rx() - 0.5) <= cursorEps
                && Math.abs(info.ry() - 1.0) <= cursorEps
                && Math.abs(info.rz() - 0.5) <= cursorEps;
        return new Geometry(haveCursor, centredUp);
    }
}
