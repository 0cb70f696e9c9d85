// Stand-in for the Paper/Bukkit API (org.bukkit.event.world.ChunkUnloadEvent).
package org.bukkit.event.world;

import org.bukkit.event.HandlerList;

/**
 * getChunk gives null, unlike Bukkit's unloaded chunk.
 */
public class ChunkUnloadEvent extends ChunkEvent {
    private static final HandlerList handlers = new HandlerList();

    @Override public HandlerList getHandlers() { return handlers; }
    public static HandlerList getHandlerList() { return handlers; }
}
