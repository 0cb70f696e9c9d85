package org.braretec.goatanticheat.check.movement.fly;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;

/** Bubble column, or soul sand or magma block under one, at the feet or up to 4 blocks below. */
public final class BubbleColumnDetector {

    private BubbleColumnDetector() {}

    /*
     * Soul sand and magma blocks are matched too when a bubble column sits
     * above them.
     */
    public static boolean isInBubbleColumn(Player player) {
        Location loc = player.getLocation();
        // Five blocks are checked, the feet and the four below; clone leaves the player's location
        // untouched. Example: soul sand four blocks under the feet with a bubble column above still matches.
        for (int o = 0; o >= -4; o--) {
            Material block = loc.clone().add(0, o, 0).getBlock().getType();
            if (block == Material.BUBBLE_COLUMN || ((block == Material.SOUL_SAND || block == Material.MAGMA_BLOCK)
                    && loc.clone().add(0, o + 1, 0).getBlock().getType() == Material.BUBBLE_COLUMN)) {
                return true;
            }
        }
        return false;
    }
}
