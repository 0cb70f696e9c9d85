// Stand-in server for the Paper host: a 16x16 column of the world; every chunk is loaded.
package standin.server;

import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.block.Block;

public record ChunkImpl(WorldImpl world, int x, int z) implements Chunk {
    @Override public int getX() { return x; }
    @Override public int getZ() { return z; }
    @Override public World getWorld() { return world; }
    @Override public Block getBlock(int bx, int y, int bz) { return world.getBlockAt((x << 4) + (bx & 15), y, (z << 4) + (bz & 15)); }
    @Override public boolean isLoaded() { return true; }
}
