package org.braretec.goatanticheat.check.movement.airjump;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.braretec.goatanticheat.check.movement.fly.BubbleColumnDetector;

/**
 * Grace window after last liquid contact. Counts water/lava at or just below
 * the feet, and bubble columns, or soul sand or magma blocks under one, up to 4
 * blocks below, as liquid contact; the exemption lasts 1500ms after the last contact.
 */
public final class LiquidExemptionTracker {
    private static final long LIQUID_GRACE_MS = 1500L;

    private final Map<UUID, Long> lastInLiquid = new ConcurrentHashMap<>();

    /** True if the player is currently in liquid OR recently exited liquid. */
    public boolean isInLiquid(Player p) {
        Location loc = p.getLocation();
        Material feet = loc.getBlock().getType();
        // Probing 0.3 below the feet catches liquid just under a player standing at its surface.
        Material below = loc.clone().subtract(0, 0.3, 0).getBlock().getType();

        boolean nowInLiquid = feet == Material.WATER || feet == Material.LAVA
                || below == Material.WATER || below == Material.LAVA
                || p.isInWater()
                || BubbleColumnDetector.isInBubbleColumn(p);

        UUID id = p.getUniqueId();
        if (nowInLiquid) {
            // Refreshed on every contact sample, so the grace counts from the last contact, not
            // the first.
            lastInLiquid.put(id, System.currentTimeMillis());
            return true;
        }

        Long last = lastInLiquid.get(id);
        // Strict comparison: exactly 1500ms after the last contact the exemption has ended.
        return last != null && (System.currentTimeMillis() - last) < LIQUID_GRACE_MS;
    }

    /** Drop this player's timestamp. */
    public void remove(UUID id) {
        lastInLiquid.remove(id);
    }
}
