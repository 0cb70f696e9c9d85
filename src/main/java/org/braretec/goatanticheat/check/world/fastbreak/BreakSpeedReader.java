/*
 * Resolves Block.getBreakSpeed(Player) by reflection once, caches it in static fields, and invokes
 * it per query; a failed lookup, a failed call or a non-numeric result all yield NaN.
 */
package org.braretec.goatanticheat.check.world.fastbreak;

import java.lang.reflect.Method;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

/** Reads the server's block break speed per tick via reflection; NaN when unavailable. */
public final class BreakSpeedReader {
    private BreakSpeedReader() {}

    private static Method breakSpeedMethod;
    private static boolean breakSpeedResolved = false;

    public static double breakSpeedPerTick(Player player, Block block) {
        try {
            if (!breakSpeedResolved) {
                // Set before the lookup, so a failed lookup is not retried and later calls return
                // NaN at the null check.
                breakSpeedResolved = true;
                try { breakSpeedMethod = Block.class.getMethod("getBreakSpeed", Player.class); }
                catch (Throwable __) { breakSpeedMethod = null; }
            }
            if (breakSpeedMethod == null) return Double.NaN;
            Object out = breakSpeedMethod.invoke(block, player);
            return out instanceof Number n ? n.doubleValue() : Double.NaN;
        } catch (Throwable __) { return Double.NaN; }
    }
}
