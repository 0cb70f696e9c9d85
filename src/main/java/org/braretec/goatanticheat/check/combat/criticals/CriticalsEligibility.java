/*
 * Decides whether an attack could count as a vanilla critical hit. The Player overload gathers
 * sprinting, vehicle, gliding or swimming, three potion effects and water or climbable state from
 * the player and the supplied zones object, then hands them to the pure boolean overload. That
 * overload returns true only when the player claims to be airborne, is descending, and every
 * disqualifying flag is false.
 */
package org.braretec.goatanticheat.check.combat.criticals;

import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;

/**
 * Kiểm tra điều kiện để một đòn đánh được tính là crit theo vanilla.
 */
public final class CriticalsEligibility {

    private CriticalsEligibility() {
    }

    public static boolean isVanillaCriticalEligible(final Player player,
                                                    final boolean claimsAirborne,
                                                    final boolean descendingNow,
                                                    final CriticalsExemptZones zones) {
        // Water here comes from isInWater, which checks water or a bubble column at the feet, so
        // lava alone does not set this flag, unlike isInLiquid.
        return isVanillaCriticalEligible(
                claimsAirborne,
                descendingNow,
                player.isSprinting(),
                player.isInsideVehicle(),
                player.isGliding() || player.isSwimming(),
                player.hasPotionEffect(PotionEffectType.BLINDNESS),
                player.hasPotionEffect(PotionEffectType.SLOW_FALLING),
                player.hasPotionEffect(PotionEffectType.LEVITATION),
                zones.isInWater(player) || zones.isOnClimbable(player));
    }

    /**
     * Logic thuần: chỉ crit khi đang ở trên không và đang rơi, không sprint, không cưỡi,
     * không lướt/bơi, không có Blindness/Slow Falling/Levitation, không ở trong nước hay
     * trên vật leo được.
     */
    public static boolean isVanillaCriticalEligible(final boolean claimsAirborne,
                                                    final boolean descendingNow,
                                                    final boolean sprinting,
                                                    final boolean insideVehicle,
                                                    final boolean glidingOrSwimming,
                                                    final boolean blindness,
                                                    final boolean slowFalling,
                                                    final boolean levitation,
                                                    final boolean inWaterOrClimbable) {
        // Both conditions are required: a player who is airborne but still rising returns false
        // here. Each later check can only return false, so their order does not change the result.
        if (!claimsAirborne || !descendingNow) {
            return false;
        }

        if (sprinting) {
            return false;
        }

        if (insideVehicle) {
            return false;
        }

        if (glidingOrSwimming) {
            return false;
        }

        if (blindness) {
            return false;
        }

        if (slowFalling) {
            return false;
        }

        if (levitation) {
            return false;
        }

        if (inWaterOrClimbable) {
            return false;
        }

        return true;
    }
}
