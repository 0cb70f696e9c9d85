package org.braretec.goatanticheat.check.movement.step;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.braretec.goatanticheat.check.movement.MovementPhysics;

/**
 * Exact-signature detection of a single-tick upward move larger than
 * {@link #SINGLE_STEP_MIN} (or the Jump Boost jump height, if higher).
 *
 * <p>The signature also requires that both endpoints have solid support,
 * that neither endpoint is affected by physics-altering blocks
 * ({@link MovementPhysics#altersPhysics}), and that the player is not
 * near a supporting entity.
 */
public final class SingleTickStepDetector {
    private static final double SINGLE_STEP_MIN = 0.8D;

    private SingleTickStepDetector() {}

    public static boolean isExactStepSignature(Player player, Location to, Location from, double deltaY) {
        PotionEffect jumpBoost = player.getPotionEffect(PotionEffectType.JUMP_BOOST);
        // Jump height with Jump Boost: base jump (0.42) + 0.1*(amplifier+1) + 0.2 slack.
        double jumpCap = jumpBoost != null ? 0.42D + 0.1D * (jumpBoost.getAmplifier() + 1) + 0.2D : 0;
        // With no Jump Boost the cap is 0, so the threshold is 0.8. Amplifier 0 gives 0.72, so the
        // threshold stays 0.8. Amplifier 1 gives 0.82 and amplifier 2 gives 0.92, which then
        // replace 0.8.
        return deltaY > Math.max(SINGLE_STEP_MIN, jumpCap)
                && MovementPhysics.hasSupport(to, 0.05D)
                && MovementPhysics.hasSupport(from, 0.05D)
                && !MovementPhysics.altersPhysics(player, to)
                && !MovementPhysics.altersPhysics(player, from)
                && !MovementPhysics.nearSupportingEntity(player);
    }
}
