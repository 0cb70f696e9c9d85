package org.braretec.goatanticheat.check.world.autotool;

import java.lang.reflect.Method;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.inventory.ItemStack;

/**
 * Stateless reflective {@code Block#getDestroySpeed(ItemStack)} bridge.
 *
 * <p>On servers without this method the call degrades gracefully
 * to {@link Double#NaN}.
 */
public final class DestroySpeedReader {

    private DestroySpeedReader() {}

    /**
     * This lookup state is shared by all calls. Once resolved, a missing method is never looked up
     * again.
     */
    private static boolean destroySpeedResolved = false;
    private static Method destroySpeedMethod;

    /**
     * Returns the destroy speed for the given block+tool combination via
     * {@code Block#getDestroySpeed(ItemStack)}. A null tool is treated as air.
     * Returns {@link Double#NaN} if the API isn't available or the call throws.
     */
    public static double destroySpeed(Block block, ItemStack tool) {
        try {
            // A null tool becomes an AIR stack, so the reflective call always gets a non-null
            // argument.
            if (tool == null) tool = new ItemStack(Material.AIR);
            /* Resolve the reflective Method once. */
            if (!destroySpeedResolved) {
                // The flag is set before the lookup, so a failed lookup is not retried on every
                // call.
                destroySpeedResolved = true;
                try {
                    destroySpeedMethod = Block.class.getMethod("getDestroySpeed", ItemStack.class);
                } catch (Throwable t) {
                    destroySpeedMethod = null;
                }
            }
            if (destroySpeedMethod == null) return Double.NaN;
            Object r = destroySpeedMethod.invoke(block, tool);
            // A null or non-numeric return also maps to NaN, so callers only need Double.isNaN.
            return r instanceof Number n ? n.doubleValue() : Double.NaN;
        } catch (Throwable t) {
            // Any throwable, including one from the invoked method, becomes NaN instead of
            // propagating.
            return Double.NaN;
        }
    }
}
