package org.braretec.goatanticheat.check.movement.jesus;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.braretec.goatanticheat.check.movement.MovementPhysics;

/**
 * Idle-watcher test for Jesus; Satan's lava version reuses {@link #suspectAbove}.
 */
public final class IdleHoverDetector {

    private IdleHoverDetector() {}

    /** Returns a reason when the feet are in air directly above water; otherwise null. */
    public static String idleSuspect(Player player, Location loc) {
        return suspectAbove(player, loc, FeetWaterClassifier.classify(loc).standingInAirAboveWater(), "water");
    }

    /**
     * The watcher has already ruled out flight, vehicles, swimming, exemptions and support. Only
     * altered physics is left; the liquid right under the feet is ignored there, since it is
     * exactly what is being hovered over.
     */
    public static String suspectAbove(Player player, Location loc, boolean aboveLiquid, String liquid) {
        if (!aboveLiquid || MovementPhysics.altersPhysics(player, loc, true)) return null;
        return "stationary in air above " + liquid + " for >=3s without sinking";
    }
}
