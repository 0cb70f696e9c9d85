/*
 * Classifies a movement destination by the block at the feet and the block one below it: feet
 * inside lava, or feet in plain air directly above lava. The below block is returned too, so
 * callers can inspect it further.
 */
package org.braretec.goatanticheat.check.movement.satan;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;

public final class LavaFeetClassifier {

    private LavaFeetClassifier() {}

    public record FeetState(boolean feetGenuinelyInLava, boolean standingInAirAboveLava, Block belowBlock) {}

    public static FeetState classify(Location to) {
        Block feetBlock = to.getBlock();
        Block belowBlock = to.clone().subtract(0, 1, 0).getBlock();
        boolean feetGenuinelyInLava = feetBlock.getType() == Material.LAVA;
        // Both flags cannot be true together, because the feet block cannot be LAVA and AIR at
        // once.
        boolean standingInAirAboveLava = feetBlock.getType() == Material.AIR && belowBlock.getType() == Material.LAVA;
        return new FeetState(feetGenuinelyInLava, standingInAirAboveLava, belowBlock);
    }
}
