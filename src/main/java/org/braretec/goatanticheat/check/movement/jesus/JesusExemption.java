package org.braretec.goatanticheat.check.movement.jesus;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.braretec.goatanticheat.check.movement.MovementPhysics;
import org.braretec.goatanticheat.detection.ExemptionManager;

/**
 * Miễn trừ cho Jesus; Satan dùng chung lõi {@link #isExempt(Player, boolean)} với dung nham.
 */
public final class JesusExemption {

    private JesusExemption() {}

    public static boolean isExempt(Player player) {
        return isExempt(player,
                FeetWaterClassifier.classify(player.getLocation()).standingInAirAboveWater());
    }

    /**
     * State exemptions always apply. The world tests only run while the feet are in air above the
     * liquid ({@code aboveLiquid}), so ordinary ground moves still reach the check and get recorded
     * as safe locations.
     */
    public static boolean isExempt(Player player, boolean aboveLiquid) {
        if (ExemptionManager.getInstance().isExemptAny(player.getUniqueId())) return true;
        GameMode mode = player.getGameMode();
        if (mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR
                || player.getAllowFlight() || player.isFlying() || player.isGliding()
                || player.isInsideVehicle() || player.isRiptiding()) return true;
        if (!aboveLiquid) return false;
        Location loc = player.getLocation();
        // Levitation/Slow Falling or physics blocks (liquid right under the feet is ignored); a
        // hitbox still standing on the bank edge; a boat or shulker underneath.
        return MovementPhysics.altersPhysics(player, loc, true)
                || MovementPhysics.hasSupport(loc, 0.05)
                || MovementPhysics.nearSupportingEntity(player);
    }
}
