package org.braretec.goatanticheat.check.combat.killaura;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * Tracks whether the player is attacking a target they couldn't possibly see (occluded by world
 * blocks). A killaura doesn't care about line-of-sight; a legitimate player won't hit an entity
 * hidden behind a block.
 *
 * <p>Calls {@code world.rayTraceBlocks} up to three times per evaluation (eye→eye, eye→center,
 * eye→feet), so the caller is expected to gate this on attack events rather than calling it every move.
 */
public final class OcclusionTracker {

    private static final int WINDOW_SIZE = 8;

    private final Map<UUID, Deque<Boolean>> occlusionHistory = new ConcurrentHashMap<>();

    public double evaluate(Player player, Location eye, LivingEntity target) {
        double distance = eye.distance(target.getEyeLocation());
        // Attacks from closer than 1.5 blocks return before the window is touched, so they never
        // count toward the occlusion history.
        if (distance < 1.5) return 0.0;

        BoundingBox box = target.getBoundingBox();
        Location targetCenter = new Location(
                target.getWorld(),
                box.getCenterX(),
                box.getCenterY(),
                box.getCenterZ()
        );

        Location targetFeet = target.getLocation().add(0, 0.2, 0);

        // All three rays must hit a block. Any one clear line to the eye, center or feet counts as
        // visible, and the && skips the remaining traces.
        boolean occluded =
                isBlocked(player, eye, target.getEyeLocation(), distance)
             && isBlocked(player, eye, targetCenter,            eye.distance(targetCenter))
             && isBlocked(player, eye, targetFeet,              eye.distance(targetFeet));

        UUID id = player.getUniqueId();
        Deque<Boolean> window = occlusionHistory.computeIfAbsent(id, k -> new ArrayDeque<>(WINDOW_SIZE));

        // Keeps at most WINDOW_SIZE (8) results per player, oldest dropped first.
        if (window.size() >= WINDOW_SIZE) window.pollFirst();
        window.addLast(occluded);

        // Only scores when the current attack is occluded, so a visible hit returns 0 even if the
        // window is full of occluded ones.
        if (occluded && window.size() >= 3) {
            long occludedCount = window.stream().filter(Boolean::booleanValue).count();
            if (occludedCount < 3) return 0.0;
            // Scales from 0.5 at 3 occluded entries to 1.0 at all 8. For example, 5 occluded gives
            // 0.5 + 2/5 * 0.5 = 0.7.
            return Math.min(1.0, 0.5 + (occludedCount - 3.0) / 5.0 * 0.5);
        }

        return 0.0;
    }

    private boolean isBlocked(Player player, Location from, Location to, double dist) {
        // Avoids normalizing a near-zero direction vector.
        if (dist < 0.1) return false;
        Vector direction = to.toVector().subtract(from.toVector()).normalize();
        // The ray stops 0.1 short of the endpoint, and passable blocks are ignored, so only solid
        // blocks in between count.
        RayTraceResult hit = player.getWorld().rayTraceBlocks(
                from, direction, dist - 0.1, FluidCollisionMode.NEVER, true
        );
        return hit != null && hit.getHitBlock() != null;
    }

    public void clear(UUID id) {
        occlusionHistory.remove(id);
    }
}
