/*
 * Returns a reason string when the player is in powder snow, or in plain air right above it,
 * without leather boots; otherwise it returns null. The duration named in the message is not
 * measured by this method.
 */
package org.braretec.goatanticheat.check.movement.snowwalking;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;

public final class IdleSnowDetector {

    private IdleSnowDetector() {}

    public static String idleSuspect(Player player, Location loc) {
        Material feet = loc.getBlock().getType();
        Material below = loc.clone().subtract(0, 1, 0).getBlock().getType();
        boolean inOrAboveSnow = feet == Material.POWDER_SNOW
                || (feet == Material.AIR && below == Material.POWDER_SNOW);
        if (!inOrAboveSnow) return null;
        // Leather boots let a player stand on powder snow, so wearing them clears the suspicion.
        if (LeatherBootsDetector.isLeatherBoots(player.getInventory().getBoots())) return null;
        return "stationary on/in powder snow for >=3s without sinking (no leather boots)";
    }
}
