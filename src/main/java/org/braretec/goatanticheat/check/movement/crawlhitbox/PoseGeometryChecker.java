package org.braretec.goatanticheat.check.movement.crawlhitbox;

import org.bukkit.World;
import org.braretec.goatanticheat.check.movement.MovementPhysics;

/**
 * Pose discrimination helper: answers whether a box of the server-side
 * height collides with the world at the given position while a 0.6-high
 * crawl box still fits.
 */
public final class PoseGeometryChecker {

    private PoseGeometryChecker() {
    }

    public static boolean onlyCrawlFits(World w, double x, double y, double z, double serverHeight) {
        // The 0.3 half-width makes a 0.6-wide box; the 0.001 insets stop floor and ceiling
        // surfaces that are only touched from counting as collisions.
        boolean standingFits = !MovementPhysics.boxHasCollision(
                w, x - 0.3, y + 0.001, z - 0.3, x + 0.3, y + serverHeight - 0.001, z + 0.3);
        boolean crawlFits = !MovementPhysics.boxHasCollision(
                w, x - 0.3, y + 0.001, z - 0.3, x + 0.3, y + 0.6 - 0.001, z + 0.3);
        // True only when the taller box is blocked and the crawl box is clear.
        return !standingFits && crawlFits;
    }
}
