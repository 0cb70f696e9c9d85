package org.braretec.goatanticheat.check.movement.airjump;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

/**
 * True if a solid block sits one or two blocks above the player's feet, at the
 * eye block, or one block above the eyes.
 */
public final class LowCeilingDetector {
    private LowCeilingDetector() {}

    /** True if the player's head is within reach of a solid ceiling. */
    public static boolean hasLowCeiling(Player p) {
        try {
            Location base = p.getLocation();
            // Checks the blocks one and two above the feet, then the eye block and the one above
            // it; these can overlap.
            for (int dy = 1; dy <= 2; dy++) {
                Block b = base.clone().add(0, dy, 0).getBlock();
                if (b.getType().isSolid()) return true;
            }
            Block head = p.getEyeLocation().getBlock();
            if (head.getType().isSolid()) return true;
            Block aboveHead = p.getEyeLocation().clone().add(0, 1, 0).getBlock();
            if (aboveHead.getType().isSolid()) return true;
        } catch (Throwable ignored) {}
        return false;
    }
}
