package org.braretec.goatanticheat.check.movement.fly;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * True when the block at the player's feet is climbable — ladder, vine,
 * scaffolding, weeping or twisting vines.
 */
public final class ClimbableDetector {

    private ClimbableDetector() {}

    public static boolean isOnClimbable(Player player) {
        Material feet = player.getLocation().getBlock().getType();
        // Name matching also covers the _PLANT variants of the vines and needs no Material
        // constant for these blocks.
        String n = feet.name();
        return feet == Material.LADDER || feet == Material.VINE
                || n.contains("SCAFFOLDING") || n.contains("WEEPING_VINES") || n.contains("TWISTING_VINES");
    }
}
