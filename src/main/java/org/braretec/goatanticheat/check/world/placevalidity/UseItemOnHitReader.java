package org.braretec.goatanticheat.check.world.placevalidity;

import com.comphenix.protocol.events.PacketEvent;

import org.bukkit.util.Vector;
import org.braretec.goatanticheat.core.GoatAntiCheat;

/**
 * Extracts the relative cursor hit from a USE_ITEM_ON packet via ProtocolLib
 * reflection, for packet-level farHit detection.
 *
 * REFLECTION IS WRAPPED: if the ProtocolLib read path fails, this returns
 * null instead of throwing, and logs a warning once.
 */
public final class UseItemOnHitReader {

    /**
     * This is per reader instance, so each instance logs a failure warning at most once.
     */
    private boolean packetReadFailedLogged = false;

    /**
     * Reads the relative cursor hit (hit position minus block position) from
     * the packet's moving block position. Returns null if anything in the
     * read path fails (ProtocolLib version drift, unexpected packet shape).
     * Callers MUST handle null.
     */
    public double[] readRelativeHit(PacketEvent event) {
        try {
            Object container = event.getPacket();
            // Every method is looked up by name on each call, so a missing method lands in the
            // catch below instead of failing at load time.
            Object modifier = container.getClass().getMethod("getMovingBlockPositions").invoke(container);
            Object mop = modifier.getClass().getMethod("read", int.class).invoke(modifier, 0);
            // A null block position or a non-Vector hit position returns null without logging,
            // because neither counts as a read-path failure.
            if (mop == null) return null;
            Object pos = mop.getClass().getMethod("getPosVector").invoke(mop);
            Object bp = mop.getClass().getMethod("getBlockPosition").invoke(mop);
            if (!(pos instanceof Vector v) || bp == null) return null;
            // The coordinates are read as Number so that any numeric return type is accepted.
            int bx = ((Number) bp.getClass().getMethod("getX").invoke(bp)).intValue();
            int by = ((Number) bp.getClass().getMethod("getY").invoke(bp)).intValue();
            int bz = ((Number) bp.getClass().getMethod("getZ").invoke(bp)).intValue();
            // For example, a hit at (10.5, 64.0, -3.25) on block (10, 63, -4) gives (0.5, 1.0,
            // 0.75), which is on the top face.
            return new double[] {
                    v.getX() - bx,
                    v.getY() - by,
                    v.getZ() - bz
            };
        } catch (Throwable t) {
            // Only the first failure is logged; later ones return null silently.
            if (!packetReadFailedLogged) {
                packetReadFailedLogged = true;
                // Logging is wrapped as well, so a missing plugin instance or logger cannot escape
                // this method.
                try {
                    GoatAntiCheat.getInstance().getLogger()
                            .warning("[PlaceValidity] cannot read USE_ITEM_ON hit vector via ProtocolLib reflection ("
                                    + t + ") - packet-level farHit detection disabled; event-level cursor checks still active");
                } catch (Throwable ignored) {}
            }
            return null;
        }
    }

    /**
     * True when any axis of the relative hit lies more than 0.51 from the
     * block centre, i.e. past the block's face planes.
     */
    public static boolean isFarFromCenter(double[] rel) {
        // This accepts [-0.01, 1.01] on each axis; rx = 1.02 gives 0.52 and counts as far. rel
        // needs at least three entries.
        return Math.abs(rel[0] - 0.5) > 0.51
                || Math.abs(rel[1] - 0.5) > 0.51
                || Math.abs(rel[2] - 0.5) > 0.51;
    }
}
