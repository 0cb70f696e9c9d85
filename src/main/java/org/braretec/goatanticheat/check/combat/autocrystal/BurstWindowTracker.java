/*
 * Stores each player's cycle timestamps for the last five seconds. recordAndTrim appends a
 * timestamp and evicts old entries, and countWithin counts how many of the kept timestamps fall in
 * a shorter window.
 */
package org.braretec.goatanticheat.check.combat.autocrystal;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class BurstWindowTracker {

    private final Map<UUID, Deque<Long>> cycleTimestamps = new ConcurrentHashMap<>();

    public Deque<Long> recordAndTrim(UUID id, long timestamp) {
        Deque<Long> cycles = cycleTimestamps.computeIfAbsent(id, k -> new ArrayDeque<>());
        cycles.addLast(timestamp);
        // Age is measured from the newest timestamp, so this eviction assumes timestamps arrive in
        // increasing order.
        while (!cycles.isEmpty() && (timestamp - cycles.peekFirst()) > 5000L) {
            cycles.pollFirst();
        }
        return cycles;
    }

    public static int countWithin(Deque<Long> cycles, long timestamp, long windowMs) {
        int count = 0;
        for (long ts : cycles) {
            // For example, with timestamp 5000 and windowMs 1000, entries 4000 and 4600 count but
            // 3900 does not.
            if ((timestamp - ts) <= windowMs) {
                count++;
            }
        }
        return count;
    }

    public void clear(UUID id) {
        cycleTimestamps.remove(id);
    }
}
