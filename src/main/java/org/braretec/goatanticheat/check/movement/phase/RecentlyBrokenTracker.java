package org.braretec.goatanticheat.check.movement.phase;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.block.Block;
import org.bukkit.event.block.BlockBreakEvent;

/**
 * Helper that remembers blocks each player broke recently, giving a short grace window after a break
 * so an immediate step-through doesn't false-flag.
 */
public final class RecentlyBrokenTracker {

    private static final long BROKEN_GRACE_MS = 700L;

    private final Map<UUID, Map<String, Long>> recentlyBroken = new ConcurrentHashMap<>();

    /** Record a block break (cancelled breaks are ignored). */
    public void onBreak(final BlockBreakEvent event) {
        // A cancelled break leaves the block in place, so it gets no grace.
        if (event.isCancelled()) return;
        Map<String, Long> broken = recentlyBroken.computeIfAbsent(
                event.getPlayer().getUniqueId(), k -> new ConcurrentHashMap<>());
        long now = System.currentTimeMillis();
        // This player's expired entries are dropped on each new break, which keeps the inner map
        // to breaks from roughly the last 700 ms.
        broken.values().removeIf(t -> now - t > BROKEN_GRACE_MS);
        broken.put(BlockKey.of(event.getBlock()), now);
    }

    /** True if the player broke {@code block} within the grace window. */
    public boolean wasRecentlyBroken(final UUID playerId, final Block block) {
        Map<String, Long> broken = recentlyBroken.get(playerId);
        if (broken == null) return false;
        Long at = broken.get(BlockKey.of(block));
        // The age is checked again because pruning only runs on a break. A break exactly 700 ms
        // old still counts.
        return at != null && System.currentTimeMillis() - at <= BROKEN_GRACE_MS;
    }

    public void remove(final UUID playerId) {
        recentlyBroken.remove(playerId);
    }
}
