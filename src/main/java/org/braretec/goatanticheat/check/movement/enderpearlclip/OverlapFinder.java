package org.braretec.goatanticheat.check.movement.enderpearlclip;

import org.bukkit.Location;
import org.bukkit.block.Block;

/**
 * Khối rắn mà điểm hạ cánh của ngọc ender chồng lên (clip vào trong khối).
 */
public final class OverlapFinder {

    /**
     * The pearl entity is 0.25 × 0.25, and the teleport target is where the pearl itself was. A
     * legitimate pearl never sits inside a collision box there, while the 0.6-wide player box may
     * legitimately reach into a wall it was thrown at.
     */
    private static final double PEARL_HALF_WIDTH = 0.125;
    private static final double PEARL_HEIGHT = 0.25;

    private OverlapFinder() {}

    /** First solid block overlapping the pearl's box at {@code to}, or null. */
    public static Block findOverlap(Location to) {
        return org.braretec.goatanticheat.check.movement.phase.OverlapFinder.firstOverlap(
                to, PEARL_HALF_WIDTH, PEARL_HEIGHT, block -> block.getType().isSolid());
    }
}
