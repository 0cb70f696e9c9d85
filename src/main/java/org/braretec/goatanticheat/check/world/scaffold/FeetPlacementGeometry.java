package org.braretec.goatanticheat.check.world.scaffold;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;

/**
 * Geometry gate: does the placed block sit beneath the player's feet at a
 * MLG-style offset (1..3 blocks below, within 5.5 horizontal of the feet
 * column)?
 *
 * Lets detectors decide whether to run scaffold-style heuristics - those
 * should ONLY fire on feet-offset placements.
 *
 * Threshold choices:
 *  - below >= 1 : face placements at body-center level (below = 0) are NOT
 *    feet-MLG.
 *  - below <= 3 : allows taller MLG-column builds.
 *  - horizontal <= 5.5 : covers vertical-placement-while-jumping where the
 *    feet column drifts.
 */
public final class FeetPlacementGeometry {

    private FeetPlacementGeometry() {}

    /**
     * @param player current player
     * @param placed the block just placed
     * @param face   the BlockFace the player targeted (DOWN placements are skipped)
     * @return true if the placement geometry looks like an MLG / scaffold drop
     */
    public static boolean isFeetPlacement(Player player, Block placed, BlockFace face) {
        // getBlockY floors the value, so feet at y = 64.9 count as 64.
        int feetY = player.getLocation().getBlockY();
        // For example, feet at 64 and a block at 62 give below = 2, which is inside 1..3.
        int below = feetY - placed.getY();
        // The distance is measured from the block's center column (+0.5) to the feet x/z.
        double hdist = Math.hypot(placed.getX() + 0.5 - player.getLocation().getX(),
                placed.getZ() + 0.5 - player.getLocation().getZ());
        // All bounds are inclusive, and DOWN-face placements never count.
        return below >= 1 && below <= 3 && hdist <= 5.5
                && face != BlockFace.DOWN;
    }
}
