package org.braretec.goatanticheat.check.world.xray;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/**
 * Tracks when each player enters their current chunk.
 * Used to determine if ore finds are suspiciously fast (fast chunk find).
 */
public final class ChunkEntryTracker {

    private final Map<UUID, Long> currentChunkKey   = new ConcurrentHashMap<>();
    private final Map<UUID, Long> currentChunkEntryTime = new ConcurrentHashMap<>();

    /** Called on each move event. Detects chunk change. */
    public void onMove(Player p) {
        UUID id = p.getUniqueId();
        long key = chunkKey(p.getLocation().getChunk().getX(),
                            p.getLocation().getChunk().getZ());
        Long last = currentChunkKey.get(id);
        // The entry time is reset only when the chunk changes, so moves inside one chunk keep the
        // first timestamp.
        if (last == null || last != key) {
            currentChunkKey.put(id, key);
            currentChunkEntryTime.put(id, System.currentTimeMillis());
        }
    }

    /**
     * A player with no recorded move yet counts as having just entered, so their time in chunk is
     * zero.
     */
    public long entryTimeOrNow(UUID id, long now) {
        return currentChunkEntryTime.getOrDefault(id, now);
    }

    private static long chunkKey(int cx, int cz) {
        // Packs chunk X into the high 32 bits and Z into the low 32. The mask stops a negative Z
        // from sign-extending over X, e.g. (1, -1) gives 0x1_FFFFFFFF.
        return ((long) cx << 32) ^ (cz & 0xFFFFFFFFL);
    }

    public void removeAll(UUID id) {
        currentChunkKey.remove(id);
        currentChunkEntryTime.remove(id);
    }
}
