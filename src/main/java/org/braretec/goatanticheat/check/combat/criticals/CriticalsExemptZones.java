/*
 * Block-type probes at or just below the player's location that report liquid, climbable, soft and
 * water surroundings. Each method reads the block at call time and keeps no state.
 */
package org.braretec.goatanticheat.check.combat.criticals;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * Các vùng/khối làm thay đổi chuyển động khi rơi (chất lỏng, vật leo được, khối mềm).
 */
public final class CriticalsExemptZones {

    public boolean isInLiquid(final Player player) {
        final Material feet = player.getLocation().getBlock().getType();
        // Probing 0.1 below also catches a player standing just above a liquid block, whose feet
        // block may be air.
        final Material below = player.getLocation().subtract(0, 0.1, 0).getBlock().getType();
        return feet == Material.WATER
                || feet == Material.LAVA
                || below == Material.WATER
                || below == Material.LAVA
                || player.isSwimming();
    }

    public boolean isOnClimbable(final Player player) {
        final Material feet = player.getLocation().getBlock().getType();
        // Substring matching on the enum name covers related material names, such as the plant
        // forms of weeping and twisting vines.
        final String name = feet.name();
        return feet == Material.LADDER
                || feet == Material.VINE
                || feet == Material.COBWEB
                || name.contains("SCAFFOLDING")
                || name.contains("WEEPING_VINES")
                || name.contains("TWISTING_VINES");
    }

    public boolean isOnSoftBlock(final Player player) {
        // The deeper 0.2 offset reaches the block the player stands on, not the one at the feet.
        final Material below = player.getLocation().subtract(0, 0.2, 0).getBlock().getType();
        return below == Material.SLIME_BLOCK || below == Material.HONEY_BLOCK;
    }

    public boolean isInWater(final Player player) {
        final Material at = player.getLocation().getBlock().getType();
        return at == Material.WATER || at == Material.BUBBLE_COLUMN;
    }
}
