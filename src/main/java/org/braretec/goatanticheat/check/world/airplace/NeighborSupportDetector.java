package org.braretec.goatanticheat.check.world.airplace;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;

/**
 * Stateless test: does anything solid touch one of the placed block's six faces.
 */
public final class NeighborSupportDetector {

    private static final BlockFace[] FACES = {
        BlockFace.UP, BlockFace.DOWN, BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST
    };

    private NeighborSupportDetector() {}

    public static boolean hasAnyDirectSolidNeighbor(Block placed) {
        for (BlockFace face : FACES) {
            if (placed.getRelative(face).getType().isSolid()) return true;
        }
        return false;
    }
}
