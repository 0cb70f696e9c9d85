/*
 * Two searches for the entity nearest a player. findClientTarget accepts only players and
 * monsters, skips the player itself, dead entities and armor stands, and measures from the eye to
 * the nearest point of each bounding box. findNearestLivingTarget accepts any living entity except
 * the player and measures between base locations. Both start with the range as the bound and use a
 * strict comparison. As a result, they return null when nothing lies strictly inside that
 * distance, and entities in the corners of the search box are left out.
 */
package org.braretec.goatanticheat.check.combat.autobowaim;

import org.bukkit.Location;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.util.BoundingBox;

public final class TargetFinder {

    private TargetFinder() {
    }

    public static LivingEntity findClientTarget(Player player, double maxDistance) {
        Location eye = player.getEyeLocation();
        LivingEntity best = null;
        double bestDist = maxDistance;
        for (Entity e : player.getNearbyEntities(maxDistance, maxDistance, maxDistance)) {
            if (!(e instanceof LivingEntity le)) continue;
            if (e.equals(player) || le.isDead()) continue;
            if (e instanceof ArmorStand) continue;
            if (!(e instanceof Player) && !(e instanceof Monster)) continue;

            // Distance from the eye to the closest point of the target's bounding box.
            BoundingBox b = le.getBoundingBox();
            // Clamping each eye coordinate to the box gives its closest point; with eye x at 0 and
            // a box spanning 2 to 3, px is 2. An eye inside the box gives a distance of 0.
            double px = Math.max(b.getMinX(), Math.min(eye.getX(), b.getMaxX()));
            double py = Math.max(b.getMinY(), Math.min(eye.getY(), b.getMaxY()));
            double pz = Math.max(b.getMinZ(), Math.min(eye.getZ(), b.getMaxZ()));
            double d = Math.sqrt((px - eye.getX()) * (px - eye.getX())
                    + (py - eye.getY()) * (py - eye.getY())
                    + (pz - eye.getZ()) * (pz - eye.getZ()));
            // Strict less-than keeps the first entity found when two are at equal distance.
            if (d < bestDist) {
                bestDist = d;
                best = le;
            }
        }
        return best;
    }

    public static Entity findNearestLivingTarget(Player player, double range) {
        Entity closest = null;
        double closestDist = range;
        for (Entity nearby : player.getNearbyEntities(range, range, range)) {
            if (nearby instanceof LivingEntity && !nearby.equals(player)) {
                // Base locations are compared here, not box surfaces, so a tall entity's size does
                // not shorten its distance.
                double dist = nearby.getLocation().distance(player.getLocation());
                if (dist < closestDist) {
                    closestDist = dist;
                    closest = nearby;
                }
            }
        }
        return closest;
    }
}
