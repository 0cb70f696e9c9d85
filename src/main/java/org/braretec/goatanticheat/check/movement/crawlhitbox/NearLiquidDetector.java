package org.braretec.goatanticheat.check.movement.crawlhitbox;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Detects water close to the player: the swimming pose only comes from water.
 */
public final class NearLiquidDetector {

    private NearLiquidDetector() {
    }

    /**
     * True when the player is in water, or water, a bubble column or an always-waterlogged plant
     * (kelp, seagrass) lies within one block sideways, from one block under the feet up to head
     * height.
     */
    public static boolean isNearLiquid(Player player) {
        if (player.isInWater()) return true;
        World world = player.getWorld();
        int bx = player.getLocation().getBlockX();
        int by = player.getLocation().getBlockY();
        int bz = player.getLocation().getBlockZ();
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    Material m = world.getBlockAt(bx + dx, by + dy, bz + dz).getType();
                    // The name checks cover KELP_PLANT and TALL_SEAGRASS.
                    if (m == Material.WATER || m == Material.BUBBLE_COLUMN
                            || (m.name().contains("KELP") && m != Material.DRIED_KELP_BLOCK)
                            || m.name().contains("SEAGRASS")) return true;
                }
            }
        }
        return false;
    }
}
