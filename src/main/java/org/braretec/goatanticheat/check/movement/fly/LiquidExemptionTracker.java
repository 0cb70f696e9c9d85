package org.braretec.goatanticheat.check.movement.fly;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * Per-player liquid exemption: true while the player is in water/lava (at the feet
 * or 0.3 blocks below), in water, or in a bubble column, and for a short grace
 * window after leaving it.
 */
public final class LiquidExemptionTracker {

    /** Grace after leaving the liquid. */
    private static final long LIQUID_GRACE_MS = 1500L;

    private final Map<UUID, Long> lastInLiquid = new ConcurrentHashMap<>();

    public boolean isInLiquid(Player player) {
        Location loc = player.getLocation();
        Material feet = loc.getBlock().getType();
        // The block 0.3 below also counts, so liquid just under the feet exempts too.
        Material below = loc.clone().subtract(0, 0.3, 0).getBlock().getType();
        boolean nowInLiquid = feet == Material.WATER || feet == Material.LAVA
                || below == Material.WATER || below == Material.LAVA
                || player.isInWater()
                || BubbleColumnDetector.isInBubbleColumn(player);
        UUID id = player.getUniqueId();
        if (nowInLiquid) {
            lastInLiquid.put(id, System.currentTimeMillis());
            return true;
        }
        Long last = lastInLiquid.get(id);
        // Wall-clock grace: leaving the liquid at t keeps the exemption until just before t +
        // 1500ms.
        return last != null && (System.currentTimeMillis() - last) < LIQUID_GRACE_MS;
    }

    /** Drop a player's exemption grace. */
    public void clear(UUID id) {
        lastInLiquid.remove(id);
    }
}
