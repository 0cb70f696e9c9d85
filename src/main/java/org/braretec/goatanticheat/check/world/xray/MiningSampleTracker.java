package org.braretec.goatanticheat.check.world.xray;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-player ring buffers for ore-mining evidence sampling.
 * Each tracker maintains a sliding window of recent events for one analyzer slot.
 */
public final class MiningSampleTracker {

    // True = blind hit on ore
    private final Map<UUID, Deque<Boolean>> oreBlindHits     = new ConcurrentHashMap<>();
    // True = ore mined (any method), false = non-ore mined
    private final Map<UUID, Deque<Boolean>> totalMinedIsOre  = new ConcurrentHashMap<>();
    // True = fast chunk find (ore found shortly after entering chunk), false = slow find
    private final Map<UUID, Deque<Boolean>> chunkFindSpeed   = new ConcurrentHashMap<>();
    // Timestamps of ore finds (for frequency analysis)
    private final Map<UUID, Deque<Long>>    findTimestamps   = new ConcurrentHashMap<>();

    /**
     * Appends a mined-block sample (ore or not) to the ring buffer.
     */
    public Deque<Boolean> recordMined(UUID id, boolean isOre, int windowSize) {
        // The capacity is only an initial sizing hint; the length limit comes from the eviction
        // below.
        Deque<Boolean> mined = totalMinedIsOre.computeIfAbsent(id,
                k -> new ArrayDeque<>(windowSize));
        // Evicts the oldest sample before appending, so a full buffer keeps its length. If
        // windowSize shrinks between calls, one entry is dropped per call and the buffer keeps its
        // old length.
        if (mined.size() >= windowSize) mined.pollFirst();
        mined.addLast(isOre);
        return mined;
    }

    /**
     * Appends a blind-hit sample to the ring buffer.
     */
    public Deque<Boolean> recordBlindHit(UUID id, boolean blind, int windowSize) {
        Deque<Boolean> hits = oreBlindHits.computeIfAbsent(id,
                k -> new ArrayDeque<>(windowSize));
        if (hits.size() >= windowSize) hits.pollFirst();
        hits.addLast(blind);
        return hits;
    }

    /**
     * Appends a chunk-find-speed sample to the ring buffer.
     */
    public Deque<Boolean> recordChunkSpeed(UUID id, boolean fast, int windowSize) {
        Deque<Boolean> speed = chunkFindSpeed.computeIfAbsent(id,
                k -> new ArrayDeque<>(windowSize));
        if (speed.size() >= windowSize) speed.pollFirst();
        speed.addLast(fast);
        return speed;
    }

    /**
     * Appends a find timestamp and trims the buffer to only include entries within the window.
     *
     * @param id       player UUID
     * @param now      current time in ms
     * @param windowMs duration of the rolling window in milliseconds
     * @return the pruned deque (read via deque.size() for count)
     */
    public Deque<Long> recordFind(UUID id, long now, long windowMs) {
        Deque<Long> finds = findTimestamps.computeIfAbsent(id,
                k -> new ArrayDeque<>());
        finds.addLast(now);
        // Timestamps are appended in call order, so the oldest sits at the head and pruning can
        // stop at the first one inside the window. An entry exactly windowMs old is kept. With
        // windowMs >= 0, the entry just added always survives.
        while (!finds.isEmpty() && now - finds.peekFirst() > windowMs) {
            finds.pollFirst();
        }
        return finds;
    }

    /**
     * Drops all four buffers for the player, so the next samples start from empty windows.
     */
    public void removeAll(UUID id) {
        oreBlindHits.remove(id);
        totalMinedIsOre.remove(id);
        chunkFindSpeed.remove(id);
        findTimestamps.remove(id);
    }
}
