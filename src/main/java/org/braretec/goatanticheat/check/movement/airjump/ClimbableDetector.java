package org.braretec.goatanticheat.check.movement.airjump;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * Detects whether the player's feet block is a climbable: ladder, vine,
 * scaffolding, weeping vines or twisting vines.
 */
public final class ClimbableDetector {
    private ClimbableDetector() {}

    /**
     * True if the player's feet block is ladder/scaffolding/vines.
     */
    public static boolean isOnClimbable(Player p) {
        // Only the block at the feet is checked, so a climbable beside or above the player does
        // not count.
        Material feet = p.getLocation().getBlock().getType();
        // Substring matching also catches the _PLANT forms of weeping and twisting vines.
        String n = feet.name();
        return feet == Material.LADDER
                || feet == Material.VINE
                || n.contains("SCAFFOLDING")
                || n.contains("WEEPING_VINES")
                || n.contains("TWISTING_VINES");
    }
}
