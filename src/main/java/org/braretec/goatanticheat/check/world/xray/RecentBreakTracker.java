package org.braretec.goatanticheat.check.world.xray;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;

/**
 * Tracks recently broken blocks per player so that breaks next to earlier breaks can be recognized.
 */
public final class RecentBreakTracker {

    /**
     * Offsets of up to one block on every axis give at most 1+1+1 = 3, so all 26 surrounding
     * blocks match. Two blocks along one axis (4) does not match.
     */
    private static final double NEIGHBOR_DIST_SQ = 3.0;  // squared distance, includes diagonal neighbours

    private final Map<UUID, Deque<Location>> recentBreaks = new ConcurrentHashMap<>();

    /**
     * Returns true if the given location is within sqrt(3) blocks of any recently broken block
     * in the same world.
     */
    public boolean hasRecentlyBrokenNeighbor(UUID playerId, Location oreLoc) {
        Deque<Location> broken = recentBreaks.get(playerId);
        if (broken == null) return false;
        for (Location prior : broken) {
            // Locations in other worlds are skipped before distanceSquared, because Bukkit throws
            // when the worlds differ.
            if (!prior.getWorld().equals(oreLoc.getWorld())) continue;
            double dist = prior.distanceSquared(oreLoc);
            if (dist <= NEIGHBOR_DIST_SQ) return true;
        }
        return false;
    }

    /**
     * Records a broken block location into the ring buffer.
     */
    public void recordBreak(UUID playerId, Location loc, int historySize) {
        Deque<Location> broken = recentBreaks.computeIfAbsent(playerId,
                k -> new ArrayDeque<>(historySize));
        // Keeps at most historySize locations, evicting the oldest break first.
        if (broken.size() >= historySize) broken.pollFirst();
        broken.addLast(loc);
    }

    public void remove(UUID playerId) {
        recentBreaks.remove(playerId);
    }
}
