package org.braretec.goatanticheat.check.movement.fly;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;
import org.braretec.goatanticheat.check.movement.MovementPhysics;

/**
 * Stationary-hover candidate detector for the fly check.
 */
public final class IdlePlateauDetector {

    private IdlePlateauDetector() {}

    /**
     * Reason string for a stationary air hover, or null when something explains it
     * (physics-altering surroundings, a climbable block, or Levitation).
     */
    public static String idleSuspect(Player player, Location loc) {
        // Only the exemptions are tested here; the duration and nothing-underneath conditions
        // named in the text are not checked by this method.
        if (MovementPhysics.altersPhysics(player, loc) || ClimbableDetector.isOnClimbable(player)) {
            return null;
        }
        if (player.hasPotionEffect(PotionEffectType.LEVITATION)) {
            return null;
        }
        return "stationary hover in air for >=3s with nothing underneath (Fly anti-kick hover)";
    }
}
