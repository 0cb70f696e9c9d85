/*
 * Geometry helpers for hit checks: the target's speed, and a ray traced from the player's eye
 * along the look direction against the target's bounding box.
 */
package org.braretec.goatanticheat.check.combat.hitbox;

import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public final class HitboxGeometry {

    private HitboxGeometry() {
    }

    public static double targetSpeed(Entity target) {
        // Non-living entities report a speed of 0 whatever their velocity.
        return target instanceof LivingEntity living ? living.getVelocity().length() : 0.0;
    }

    public static RayTraceResult rayTraceRealBox(Player player, Entity target, double tolerance, double maxCheckDistance) {
        Vector eye = player.getEyeLocation().toVector();
        Vector direction = player.getEyeLocation().getDirection().normalize();
        // expand grows each side by the tolerance, so a box 0.6 wide with tolerance 0.1 becomes
        // 0.8 wide; rayTrace returns null on a miss.
        BoundingBox realBox = target.getBoundingBox().expand(tolerance);
        return realBox.rayTrace(eye, direction, maxCheckDistance);
    }
}
