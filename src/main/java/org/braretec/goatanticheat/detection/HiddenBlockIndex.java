package org.braretec.goatanticheat.detection;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.world.ChunkUnloadEvent;

/**
 * Per-chunk index of the positions whose material AntiEspManager hides, so the obfuscation cycle
 * doesn't scan 25 chunks block by block every 10 ticks. A chunk is scanned once, on first request,
 * and then kept current by block place/break; it is dropped on chunk unload and everything is
 * dropped when the hidden list changes. Maps and sets are concurrent (packet/region threads).
 */
public final class HiddenBlockIndex implements Listener {

    private static final HiddenBlockIndex INSTANCE = new HiddenBlockIndex();

    public static HiddenBlockIndex getInstance() {
        return INSTANCE;
    }

    /** A block position; {@code world} is the world name (for Bukkit.getWorld(String)). */
    public record BlockCoord(String world, int x, int y, int z) {
        /** The live block, or null when the world is no longer loaded. */
        public Block toBlock() {
            World w = Bukkit.getWorld(world);
            return w == null ? null : w.getBlockAt(x, y, z);
        }
    }

    private record ChunkKey(String world, int x, int z) {}

    private final Map<ChunkKey, Set<BlockCoord>> chunks = new ConcurrentHashMap<>();
    /** The hidden list the cached entries were built for; a different list (e.g. after reload) drops them. */
    private volatile Set<Material> indexedFor = Set.of();

    private HiddenBlockIndex() {
    }

    /** Positions of hidden materials in the chunk; scanned on first request, then cached. */
    public Set<BlockCoord> getHiddenPositionsInChunk(Chunk chunk) {
        Set<Material> hidden = AntiEspManager.getInstance().getHiddenBlocks();
        if (!hidden.equals(indexedFor)) {
            indexedFor = hidden;
            chunks.clear();
        }
        World world = chunk.getWorld();
        ChunkKey key = new ChunkKey(world.getName(), chunk.getX(), chunk.getZ());
        return Collections.unmodifiableSet(chunks.computeIfAbsent(key, k -> scan(chunk, world, hidden)));
    }

    private static Set<BlockCoord> scan(Chunk chunk, World world, Set<Material> hidden) {
        Set<BlockCoord> found = ConcurrentHashMap.newKeySet();
        if (hidden.isEmpty()) return found;
        int baseX = chunk.getX() << 4;
        int baseZ = chunk.getZ() << 4;
        for (int y = world.getMinHeight(); y < world.getMaxHeight(); y++) {
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    if (hidden.contains(chunk.getBlock(x, y, z).getType())) {
                        found.add(new BlockCoord(world.getName(), baseX + x, y, baseZ + z));
                    }
                }
            }
        }
        return found;
    }

    /** Drops one position (its block is no longer a hidden type). */
    public void forget(String world, int chunkX, int chunkZ, BlockCoord pos) {
        Set<BlockCoord> set = chunks.get(new ChunkKey(world, chunkX, chunkZ));
        if (set != null) set.remove(pos);
    }

    /** Drops every cached chunk; called when the hidden list changes. */
    public void invalidateAll() {
        chunks.clear();
    }

    // Chỉ cập nhật chunk đã có trong chỉ mục; chunk chưa có sẽ được quét khi cần.
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        Block block = event.getBlockPlaced();
        Set<BlockCoord> set = chunks.get(keyOf(block));
        if (set == null) return;
        BlockCoord pos = coordOf(block);
        if (AntiEspManager.getInstance().isHiddenBlock(block.getType())) set.add(pos);
        else set.remove(pos);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        Block block = event.getBlock();
        Set<BlockCoord> set = chunks.get(keyOf(block));
        if (set != null) set.remove(coordOf(block));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onChunkUnload(ChunkUnloadEvent event) {
        Chunk chunk = event.getChunk();
        chunks.remove(new ChunkKey(chunk.getWorld().getName(), chunk.getX(), chunk.getZ()));
    }

    private static ChunkKey keyOf(Block block) {
        return new ChunkKey(block.getWorld().getName(), block.getX() >> 4, block.getZ() >> 4);
    }

    private static BlockCoord coordOf(Block block) {
        return new BlockCoord(block.getWorld().getName(), block.getX(), block.getY(), block.getZ());
    }
}
