package org.braretec.goatanticheat.check.combat.noslowcombat;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/** Expected horizontal speed cap given potion effects, use-action conditions, and surface friction. */
public final class SpeedCapCalculator {
    /** Airborne players keep at least 85% of the base speed as cap. */
    private static final double AIRBORNE_MOMENTUM_FRACTION = 0.85;
    /** Speed cap multiplier while standing on ice. */
    private static final double ICE_FRICTION_FACTOR = 1.9;

    private SpeedCapCalculator() {}

    /** Estimates the highest horizontal speed expected while the player is using an item. */
    public static double expectedUseSpeedCap(Player player) {
        // walkSpeed * 1.4, falling back to 0.28 when walkSpeed is not positive.
        double base = player.getWalkSpeed() > 0.0F ? player.getWalkSpeed() * 1.4 : 0.28;
        if (player.isSprinting()) base *= 1.3; // Sprint factor.
        // Speed grants +20% per level.
        PotionEffect speed = player.getPotionEffect(PotionEffectType.SPEED);
        // Amplifier 0 is level I, hence the +1: Speed II multiplies by 1.4.
        if (speed != null) base *= 1.0 + (speed.getAmplifier() + 1) * 0.2;
        // Slowness scales speed down by 15% per level, floored at 20%.
        PotionEffect slowness = player.getPotionEffect(PotionEffectType.SLOWNESS);
        if (slowness != null) base *= Math.max(0.2, 1.0 - (slowness.getAmplifier() + 1) * 0.15);
        // With walkSpeed 0.2: base 0.28, sprinting 0.364, Speed II 0.5096, eating 0.35 gives about
        // 0.178. The airborne floor below applies after this, lifting 0.35 to 0.85 of base.
        double cap = base * UseActionClassifier.classify(player).multiplier;
        // Airborne momentum: keep at least a fraction of the base speed.
        if (!player.isOnGround()) cap = Math.max(cap, base * AIRBORNE_MOMENTUM_FRACTION);
        // Ice friction multiplier.
        if (isOnIce(player)) cap *= ICE_FRICTION_FACTOR;
        return cap;
    }

    private static boolean isOnIce(Player player) {
        // Only the block one below the player's location is checked.
        Material below = player.getLocation().subtract(0, 1, 0).getBlock().getType();
        return below == Material.ICE || below == Material.PACKED_ICE
                || below == Material.BLUE_ICE || below == Material.FROSTED_ICE;
    }
}
