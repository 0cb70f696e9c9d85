/*
 * Decides from game mode, movement flags and the blocks at and just under a player's feet whether
 * their motion can be explained by the game itself, so inventory-move scoring is skipped for them.
 */
package org.braretec.goatanticheat.check.world.invmove;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;

public final class NaturalMotionContext {
    private NaturalMotionContext() {}

    /**
     * Returns true when a player's state or position makes inventory motion
     * legitimate; this analyzer declines to score those clicks.
     */
    public static boolean isNaturalMotionContext(Player player) {
        if (player.getGameMode() == GameMode.CREATIVE || player.getGameMode() == GameMode.SPECTATOR) return true;
        if (player.getAllowFlight() || player.isFlying() || player.isInsideVehicle()
                || player.isGliding() || player.isSwimming() || player.isInWater()
                || player.isRiptiding()) return true;
        Location loc = player.getLocation();
        Material feet  = loc.getBlock().getType();
        // Offsetting 0.2 downward samples the block the player stands on, which is where the ice,
        // slime and honey names are matched.
        Material below = loc.clone().subtract(0, 0.2, 0).getBlock().getType();
        String bn = below.name(), fn = feet.name();
        // Matching is by substring of the enum name, so any material whose name contains the text,
        // such as PACKED_ICE, also counts.
        return bn.contains("ICE") || bn.contains("SLIME") || bn.contains("HONEY")
                || fn.contains("COBWEB") || fn.contains("BUBBLE") || fn.contains("LADDER")
                || fn.contains("VINE")   || fn.contains("SCAFFOLDING")
                || fn.contains("POWDER_SNOW") || feet == Material.LAVA;
    }
}
