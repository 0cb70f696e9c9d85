package org.braretec.goatanticheat.check.movement.crawlhitbox;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Detects whether a solid block sits one block above the player's feet.
 */
public final class LowCeilingDetector {

    private LowCeilingDetector() {
    }

    /**
     * Samples the block at the player's location raised by one block and
     * reports whether it is solid.
     */
    public static boolean isUnderLowCeiling(Player player) {
        // Only one point above the centre of the feet is sampled, so a ceiling just beside it is
        // missed.
        Location head = player.getLocation().add(0, 1, 0);
        return head.getBlock().getType().isSolid();
    }
}
