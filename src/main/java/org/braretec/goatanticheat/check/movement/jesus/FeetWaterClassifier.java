package org.braretec.goatanticheat.check.movement.jesus;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;

/**
 * Classifies whether a player's feet are actually in water or hovering
 * above water (feet block is AIR, block below is WATER).
 */
public final class FeetWaterClassifier {

    private FeetWaterClassifier() {}

    public record FeetState(boolean feetGenuinelyInWater,
                            boolean standingInAirAboveWater,
                            Block belowBlock) {}

    public static FeetState classify(Location to) {
        Block feetBlock = to.getBlock();
        // Cloning keeps subtract from moving the caller's location, which Location.subtract
        // changes in place.
        Block belowBlock = to.clone().subtract(0, 1, 0).getBlock();

        // Only plain WATER at feet level counts. The two flags can never both be true, because the
        // feet block cannot be WATER and AIR at once.
        boolean feetGenuinelyInWater = feetBlock.getType() == Material.WATER;
        boolean standingInAirAboveWater = feetBlock.getType() == Material.AIR
                && belowBlock.getType() == Material.WATER;

        return new FeetState(feetGenuinelyInWater, standingInAirAboveWater, belowBlock);
    }
}
