/*
 * Static utility that reports whether a player holds glowstone in either hand.
 */
package org.braretec.goatanticheat.check.combat.autoanchor;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * Whether a player is holding glowstone in either hand.
 */
public final class GlowstoneHoldDetector {

    private GlowstoneHoldDetector() {}

    public static boolean isHoldingGlowstone(Player player) {
        // Short-circuit || reads the off hand only when the main hand isn't glowstone.
        return player.getInventory().getItemInMainHand().getType() == Material.GLOWSTONE
                || player.getInventory().getItemInOffHand().getType() == Material.GLOWSTONE;
    }
}
