package org.braretec.goatanticheat.check.movement.nofall;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * Detects landing on a soft surface (hay, slime, honey, powder snow, snow,
 * cobweb, sweet-berry bush or big dripleaf) just below the player.
 */
public final class SoftLandingDetector {

    private SoftLandingDetector() {}

    public static boolean landedOnSoftBlock(Player player) {
        // This samples 0.3 below the feet, which reads the top block when standing on a full
        // block. getLocation returns a copy, so subtract does not move the player.
        Material below = player.getLocation().subtract(0, 0.3, 0).getBlock().getType();
        return below == Material.HAY_BLOCK
                || below == Material.SLIME_BLOCK
                || below == Material.HONEY_BLOCK
                || below == Material.POWDER_SNOW
                || below == Material.SNOW
                || below == Material.COBWEB
                || below == Material.SWEET_BERRY_BUSH
                || below == Material.BIG_DRIPLEAF;
    }
}
