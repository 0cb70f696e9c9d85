package org.braretec.goatanticheat.check.movement.nofall;

import org.bukkit.entity.Player;
import org.braretec.goatanticheat.check.combat.criticals.CriticalsExemptZones;

/**
 * Liquid test shared by NoFall and Spider: liquid cancels fall damage and allows upward motion.
 */
public final class LiquidDetector {

    /** Stateless; its feet/0.1-below water-lava test is the same one Criticals uses. */
    private static final CriticalsExemptZones ZONES = new CriticalsExemptZones();

    private LiquidDetector() {}

    /**
     * Feet or 0.1 below is water or lava, the feet are in a bubble column, or the server reports the
     * player in water or lava (which also covers waterlogged blocks such as kelp).
     */
    public static boolean isInLiquid(Player player) {
        return ZONES.isInLiquid(player) || ZONES.isInWater(player)
                || player.isInWater() || player.isInLava();
    }
}
