package org.braretec.goatanticheat.check.movement.phase;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.block.Block;
import org.bukkit.entity.FallingBlock;
import org.bukkit.event.entity.EntityChangeBlockEvent;

/**
 * Helper that remembers blocks recently placed by landing falling blocks (sand/gravel) so they can be
 * exempted for a short grace window.
 */
public final class GravityLandingTracker {

    private static final long GRAVITY_LAND_GRACE_MS = 1500L;

    private final Map<String, Long> recentlyLandedByGravity = new ConcurrentHashMap<>();

    /** Record a falling block landing; expired entries are pruned first. */
    public void onFallingBlockLand(final EntityChangeBlockEvent event) {
        // Only landings by a falling block entity are recorded; other entity block changes are
        // ignored.
        if (!(event.getEntity() instanceof FallingBlock)) return;
        // Pruning runs only when a new landing arrives, so stale entries can stay in the map
        // between landings.
        recentlyLandedByGravity.entrySet().removeIf(e -> System.currentTimeMillis() - e.getValue() > GRAVITY_LAND_GRACE_MS);
        recentlyLandedByGravity.put(BlockKey.of(event.getBlock()), System.currentTimeMillis());
    }

    /** True when {@code block} was placed by a landing falling block within the grace window. */
    public boolean wasRecentlyPlacedByGravity(final Block block) {
        Long at = recentlyLandedByGravity.get(BlockKey.of(block));
        // The age is checked again here because pruning only happens on landings. An entry exactly
        // 1500 ms old still counts.
        return at != null && System.currentTimeMillis() - at <= GRAVITY_LAND_GRACE_MS;
    }
}
