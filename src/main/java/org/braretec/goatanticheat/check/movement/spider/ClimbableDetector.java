package org.braretec.goatanticheat.check.movement.spider;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * Climbable block detection based on the block at the player's feet.
 */
public final class ClimbableDetector {

    private ClimbableDetector() {}

    /** Returns true when the player's feet cell holds any climbable material. */
    public static boolean isOnClimbable(Player player) {
        // Only the feet cell is read, so a player standing beside a ladder or vine without being
        // inside its cell does not count as climbing.
        Material feet = player.getLocation().getBlock().getType();
        String name = feet.name();
        // The name checks with contains also match the _PLANT variants of weeping, twisting and
        // cave vines.
        return feet == Material.LADDER
                || feet == Material.VINE
                || name.contains("SCAFFOLDING")
                || name.contains("WEEPING_VINES")
                || name.contains("TWISTING_VINES")
                || name.contains("CAVE_VINES")
                || feet == Material.BIG_DRIPLEAF;
    }
}
