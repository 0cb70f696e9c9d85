package org.braretec.goatanticheat.check.movement.nofall;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.braretec.goatanticheat.check.movement.MovementPhysics;

/**
 * Decides whether a "player is on ground this tick" flag looks falsified:
 * the player reports ground while descending with no support near either
 * end of the move.
 */
public final class GroundSpoofDetector {

    private GroundSpoofDetector() {}

    public static boolean isSpoofedGround(Player player, boolean onGround, double deltaY,
                                          Location from, Location to) {
        if (!onGround) return false;
        // Only descent faster than 0.08 per move counts; a deltaY of exactly -0.08 is not
        // spoofing.
        if (deltaY >= -0.08) return false; // normal descent threshold not met
        // A null destination is never reported as spoofing.
        if (to == null || MovementPhysics.hasSupport(to, 0.05)) return false;
        if (MovementPhysics.hasSupport(from, 0.05)) return false;
        // Blocks or effects that change physics at the destination explain the ground flag.
        if (MovementPhysics.altersPhysics(player, to)) return false;
        // A nearby supporting entity explains the ground flag.
        if (MovementPhysics.nearSupportingEntity(player)) return false;
        return true;
    }
}
