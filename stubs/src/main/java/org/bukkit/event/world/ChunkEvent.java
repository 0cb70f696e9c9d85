// Stand-in for the Paper/Bukkit API (org.bukkit.event.world.ChunkEvent): base of the chunk events.
package org.bukkit.event.world;

import org.bukkit.Chunk;

public abstract class ChunkEvent extends WorldEvent {
    protected Chunk chunk;

    public Chunk getChunk() { return chunk; }
}
