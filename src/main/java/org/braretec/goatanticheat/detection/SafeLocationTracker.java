package org.braretec.goatanticheat.detection;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

/**
 * Records a player's last safe (on-ground, dry land) position so the player can be
 * teleported back to it.
 *
 * <p>Singleton.
 */
public class SafeLocationTracker {

    private static final SafeLocationTracker INSTANCE = new SafeLocationTracker();

    public static SafeLocationTracker getInstance() {
        return INSTANCE;
    }

    /** How far from the reported position {@link #findNearestLand} will search, in blocks. */
    private static final int MAX_SEARCH_RADIUS = 40;
    // Vertical range searched around the reported Y: a few blocks below, a few above.
    private static final int VERTICAL_SEARCH_BELOW = 3;
    private static final int VERTICAL_SEARCH_ABOVE = 5;

    // Blocks that never count as safe ground to stand on or return to.
    private static final Set<Material> UNSAFE_GROUND = Set.of(Material.WATER, Material.LAVA, Material.POWDER_SNOW);

    private final Map<UUID, Location> lastSafeLocation = new ConcurrentHashMap<>();

    /**
     * Records the player's current position as safe if they're standing on solid, non-hazardous
     * ground and aren't submerged in water or lava.
     */
    public void recordSafe(Player player) {
        if (!player.isOnGround()) {
            return;
        }
        if (player.isInWater() || player.isInLava()) {
            return;
        }
        Location loc = player.getLocation();
        // Sampling 0.2 below the feet lands in the block being stood on. Feet at Y 64.0 read block
        // 63, and feet on a slab top at 63.5 also read 63.
        Material below = loc.clone().subtract(0, 0.2, 0).getBlock().getType();
        if (UNSAFE_GROUND.contains(below) || !below.isSolid()) {
            return;
        }
        lastSafeLocation.put(player.getUniqueId(), loc.clone());
    }

    /**
     * Teleports the player to their last recorded safe position if one exists, otherwise to the
     * nearest usable land block within {@link #MAX_SEARCH_RADIUS} of where they currently are.
     */
    public void teleportToSafety(Player player) {
        Location safe = lastSafeLocation.get(player.getUniqueId());
        // A recorded position always takes precedence; the land search runs only when none exists
        // for this player.
        Location target = safe != null ? safe : findNearestLand(player.getLocation());
        if (target == null) {
            return;
        }
        try {
            player.teleportAsync(target);
        } catch (Exception ignored) {
            // Teleport failures are ignored.
        }
    }

    private Location findNearestLand(Location center) {
        World world = center.getWorld();
        if (world == null) {
            return null;
        }
        int cx = center.getBlockX();
        int cz = center.getBlockZ();
        int cy = center.getBlockY();

        // Rings grow by Chebyshev distance, so the first hit is among the horizontally nearest
        // columns. Radius 0, the player's own column, is never checked. The worst case is 6,560
        // columns of 9 heights each.
        for (int r = 1; r <= MAX_SEARCH_RADIUS; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    // Only inspect the ring at radius r, not blocks a smaller ring already covered.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) {
                        continue;
                    }
                    for (int dy = -VERTICAL_SEARCH_BELOW; dy <= VERTICAL_SEARCH_ABOVE; dy++) {
                        int y = cy + dy;
                        // The upper limit keeps the ground at most getMaxHeight() - 2, so both
                        // head-room blocks stay at or below getMaxHeight().
                        if (y < world.getMinHeight() || y > world.getMaxHeight() - 2) {
                            continue;
                        }
                        Block ground = world.getBlockAt(cx + dx, y, cz + dz);
                        Material groundType = ground.getType();
                        if (!groundType.isSolid() || UNSAFE_GROUND.contains(groundType)) {
                            continue;
                        }
                        // Require two non-solid blocks of head-room so the player isn't placed in a wall.
                        Block above1 = world.getBlockAt(cx + dx, y + 1, cz + dz);
                        Block above2 = world.getBlockAt(cx + dx, y + 2, cz + dz);
                        if (above1.getType().isSolid() || above2.getType().isSolid()) {
                            continue;
                        }
                        // Puts the player in the centre of the column, one block above the ground,
                        // keeping their facing. Ground at (10, 63, -4) gives (10.5, 64, -3.5).
                        return new Location(world, cx + dx + 0.5, y + 1, cz + dz + 0.5, center.getYaw(), center.getPitch());
                    }
                }
            }
        }
        return null;
    }

    /**
     * After this, teleportToSafety falls back to searching for land.
     */
    public void clearData(UUID playerId) {
        lastSafeLocation.remove(playerId);
    }
}
