/*
 * Keeps each player's recent block placements that are not yet confirmed, keyed by location. Each
 * entry stores when the block was placed and the result of the ray trace taken at that moment.
 * Callers track a placement, later remove it once it is confirmed, and clear the whole player on
 * exit. hasSolidFaceNeighbor searches outward through a player's still-fresh placements to find a
 * solid block that anchors the new one.
 */
package org.braretec.goatanticheat.check.world.airplace;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;

public final class UnconfirmedPlacementTracker {

    /**
     * Result of the server-side view ray trace run at placement time.
     * Stored alongside the timestamp of the placement.
     */
    public enum RayTraceResult { REACHED, NOT_REACHED, UNKNOWN }

    /**
     * placedAtMs is wall-clock time from System.currentTimeMillis(), compared against
     * ANCHOR_EXPIRY_MS in the anchor search.
     */
    public record PlacementRecord(long placedAtMs, RayTraceResult rayTraceResult) {}

    private final Map<UUID, Map<Location, PlacementRecord>> unconfirmedPlacements
            = new ConcurrentHashMap<>();

    /**
     * A tracked placement older than this is treated as confirmed terrain and can serve as an
     * anchor.
     */
    private static final long ANCHOR_EXPIRY_MS        = 15_000L;
    /**
     * Caps how many unconfirmed blocks the search may enqueue, which bounds the work done per
     * call.
     */
    private static final int  MAX_ANCHOR_SEARCH_BLOCKS = 10;

    public void track(UUID id, Location location, RayTraceResult rayTraceResult) {
        unconfirmedPlacements
                .computeIfAbsent(id, k -> new ConcurrentHashMap<>())
                .put(location, new PlacementRecord(System.currentTimeMillis(), rayTraceResult));
    }

    /**
     * UNKNOWN covers both a player with no map and a location that was never tracked or has
     * already been removed.
     */
    public RayTraceResult rayTraceResultFor(UUID id, Location location) {
        Map<Location, PlacementRecord> myPlacements = unconfirmedPlacements.get(id);
        PlacementRecord record = (myPlacements != null) ? myPlacements.get(location) : null;
        return record != null ? record.rayTraceResult() : RayTraceResult.UNKNOWN;
    }

    /**
     * Stays true after every single location has been removed, because remove(id, location) leaves
     * the player's empty map in place; only removeAll clears it.
     */
    public boolean hasAny(UUID id) {
        return unconfirmedPlacements.containsKey(id);
    }

    public void remove(UUID id, Location location) {
        Map<Location, PlacementRecord> myPlacements = unconfirmedPlacements.get(id);
        if (myPlacements != null) myPlacements.remove(location);
    }

    public void removeAll(UUID id) {
        unconfirmedPlacements.remove(id);
    }

    /**
     * Walks the chain of still-unconfirmed placements connected to {@code placed} and returns true
     * if any neighbour within the search window is a trustworthy, confirmed anchor.
     */
    public boolean hasSolidFaceNeighbor(Block placed, UUID playerId) {
        Map<Location, PlacementRecord> unconfirmed =
                unconfirmedPlacements.getOrDefault(playerId, Collections.emptyMap());
        long now = System.currentTimeMillis();

        Set<Location> visited = new HashSet<>();
        Deque<Block> queue = new ArrayDeque<>();
        queue.add(placed);
        visited.add(placed.getLocation());

        // Counts every unconfirmed block queued so far, not breadth-first levels.
        int chainDepth = 0;

        while (!queue.isEmpty() && chainDepth < MAX_ANCHOR_SEARCH_BLOCKS) {
            Block b = queue.poll();
            // True only for the placed block itself, the first one polled, so the leaves, log and
            // wood exemption applies only to its six direct neighbours.
            boolean isDirectNeighborOfPlaced = b.getLocation().equals(placed.getLocation());

            for (BlockFace face : new BlockFace[]{
                    BlockFace.UP, BlockFace.DOWN, BlockFace.NORTH,
                    BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST
            }) {
                Block neighbor = b.getRelative(face);
                Location loc = neighbor.getLocation();

                // Visited positions are skipped, so a chain that loops back on itself cannot
                // re-enqueue blocks.
                if (!visited.add(loc)) continue;

                PlacementRecord record = unconfirmed.get(loc);
                Long placedAt = (record != null) ? record.placedAtMs() : null;
                // For example, a neighbour placed 16 s ago is past the 15 s expiry, so it counts
                // as confirmed and can anchor.
                boolean stillUnconfirmed = (placedAt != null) && (now - placedAt < ANCHOR_EXPIRY_MS);

                Material nType = neighbor.getType();
                boolean physicallySolid = nType.isSolid()
                        && !ChainAnchorClassifier.isReplaceableVegetation(nType);
                boolean trustworthyAnchor = physicallySolid
                        && (isDirectNeighborOfPlaced
                            || !ChainAnchorClassifier.isUnreliableChainAnchor(nType));

                // A solid neighbour that is untracked or expired ends the search. A solid
                // neighbour that is still unconfirmed is never an anchor on its own and only
                // extends the chain.
                if (trustworthyAnchor && !stillUnconfirmed) {
                    return true;
                }

                // Example: a block placed beside three fresh placements that lead to stone walks
                // placed, then 1, 2 and 3, and succeeds at the stone. That stone would not count
                // if it were a log.
                if (stillUnconfirmed) {
                    chainDepth++;
                    queue.add(neighbor);
                    if (chainDepth >= MAX_ANCHOR_SEARCH_BLOCKS) {
                        // The break leaves only the face loop, but the while condition then fails
                        // as well, so the method returns false.
                        break;
                    }
                }
            }
        }
        return false;
    }
}
