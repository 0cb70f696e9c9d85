package org.braretec.goatanticheat.check.movement.satan;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.braretec.goatanticheat.check.movement.jesus.IdleHoverDetector;

/**
 * Idle-watcher test for Satan: cùng lõi với Jesus, chất lỏng là dung nham.
 */
public final class IdleLavaHoverDetector {

    private IdleLavaHoverDetector() {}

    /** Returns a reason when the feet are in air directly above lava; otherwise null. */
    public static String idleSuspect(Player player, Location loc) {
        return IdleHoverDetector.suspectAbove(player, loc,
                LavaFeetClassifier.classify(loc).standingInAirAboveLava(), "lava");
    }
}
