package org.braretec.goatanticheat.check.movement.airjump;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

/**
 * Grace window for pillar-up. When a player places a block roughly under
 * themselves, a 400ms grace window is opened.
 */
public final class PillarGraceTracker {
    private static final long PILLAR_GRACE_MS = 400L;

    /** When the player most recently placed a block directly under them. */
    private final Map<UUID, Long> recentBlockBelowAtMs = new ConcurrentHashMap<>();

    /** Record a block placed beneath the player's feet. */
    public void recordIfBelow(Player p, Block placed) {
        Location feet = p.getLocation();
        // A block's centre is its corner plus 0.5; a 0.7 limit lets the feet sit up to 0.2 past
        // the block's edge.
        double dx = Math.abs(placed.getX() + 0.5 - feet.getX());
        double dz = Math.abs(placed.getZ() + 0.5 - feet.getZ());
        // Any lower block qualifies however far down; with feet at Y 64.0, a block at 63 counts
        // and one at 64 does not.
        boolean roughlyBelow = placed.getY() < feet.getY() && dx < 0.7 && dz < 0.7;
        if (roughlyBelow) {
            recentBlockBelowAtMs.put(p.getUniqueId(), System.currentTimeMillis());
        }
    }

    /** True if the player has an active pillar-grace window. */
    public boolean isActive(UUID id) {
        Long placedBelowAt = recentBlockBelowAtMs.get(id);
        // Strict comparison: the grace has ended exactly 400ms after the placement.
        return placedBelowAt != null && (System.currentTimeMillis() - placedBelowAt) < PILLAR_GRACE_MS;
    }

    /** Drop this player's timestamp. */
    public void remove(UUID id) {
        recentBlockBelowAtMs.remove(id);
    }
}
