/*
 * Decides whether a living entity is effectively standing still. Players are judged by their
 * latest movement snapshot, and other entities by the horizontal part of their server-side
 * velocity.
 */
package org.braretec.goatanticheat.check.combat.autobowaim;

import java.util.UUID;

import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;
import org.braretec.goatanticheat.data.DataManager;
import org.braretec.goatanticheat.data.PlayerData;

public final class StillnessCheck {

    private static final double STILL_SPEED = 0.05d;
    private static final long STALE_SNAPSHOT_MS = 250L;

    private StillnessCheck() {
    }

    public static boolean isStill(UUID id, long nowMs) {
        PlayerData.MovementSnapshot snap = DataManager.getInstance().getData(id).getLatestMovementSnapshot();
        // A missing snapshot, or one older than 250 ms, is treated as standing still rather than
        // moving.
        if (snap == null) return true;
        if (nowMs - snap.timestamp() > STALE_SNAPSHOT_MS) return true;
        // Still means a horizontal speed of at most 0.05 and a vertical change of at most 0.1 in
        // either direction.
        return snap.horizontalSpeed() <= STILL_SPEED && Math.abs(snap.deltaY()) <= 0.1d;
    }

    public static boolean isTargetStill(LivingEntity target, long nowMs) {
        if (target instanceof Player tp) {
            return isStill(tp.getUniqueId(), nowMs);
        }
        Vector v = target.getVelocity();
        return Math.hypot(v.getX(), v.getZ()) <= STILL_SPEED;
    }
}
