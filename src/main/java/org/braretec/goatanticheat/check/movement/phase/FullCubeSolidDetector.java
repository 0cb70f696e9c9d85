package org.braretec.goatanticheat.check.movement.phase;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.VoxelShape;

/**
 * Pure helper: block-geometry classification of a block as a full 1×1×1 solid block.
 */
public final class FullCubeSolidDetector {

    private FullCubeSolidDetector() {
    }

    /**
     * A full-cube solid: Material reports solid and the summed volume of its collision shape's boxes is
     * close to a whole unit cube.
     */
    public static boolean isFullCubeSolid(final Block block) {
        Material type = block.getType();
        // Non-solid materials are rejected before the collision shape is read.
        if (!type.isSolid()) return false;
        VoxelShape shape = block.getCollisionShape();
        double volume = 0;
        // Box volumes are summed as given. A slab (1 × 0.5 × 1) sums to 0.5, and an empty shape
        // sums to 0, so both return false.
        for (final BoundingBox box : shape.getBoundingBoxes()) {
            volume += box.getWidthX() * box.getHeight() * box.getWidthZ();
        }
        // Within 10% of a full unit cube.
        return volume >= 0.9;
    }
}
