// Stand-in for the Paper/Bukkit API (org.bukkit.Chunk): only the members the plug-in calls.
package org.bukkit;

import org.bukkit.block.Block;

public interface Chunk {
    int getX();
    int getZ();
    World getWorld();
    /** Block at chunk-local x/z (0..15) and world y. */
    Block getBlock(int x, int y, int z);
    boolean isLoaded();
}
