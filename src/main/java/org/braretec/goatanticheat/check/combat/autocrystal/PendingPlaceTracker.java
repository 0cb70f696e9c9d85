package org.braretec.goatanticheat.check.combat.autocrystal;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/**
 * Tracks END_CRYSTAL placement intent.
 *
 * <p>{@link #record(UUID, long, float, float, Location)} stores a player's latest
 * placement intent. {@link #matchPlacer(Entity, long, double, long)} finds which
 * nearby player's recent placement intent matches a crystal's position.</p>
 *
 * <p>A record older than {@code matchWindowMs} at the time of a matchPlacer call
 * is ignored. Stale entries stay in the map until the player is cleared.</p>
 */
public final class PendingPlaceTracker {

    public record PendingPlace(long timestamp, float yaw, float pitch, Location location) {}

    private final Map<UUID, PendingPlace> pendingPlace = new ConcurrentHashMap<>();

    public void record(UUID id, long timestamp, float yaw, float pitch, Location location) {
        // Only the latest intent per player is kept; a new record replaces the previous one.
        pendingPlace.put(id, new PendingPlace(timestamp, yaw, pitch, location));
    }

    public PendingPlace remove(UUID id) {
        return pendingPlace.remove(id);
    }

    public int size() {
        return pendingPlace.size();
    }

    /**
     * Scan nearby players for one whose recent place intent matches this crystal.
     * Prefers the player whose click was on the exact block beneath the crystal,
     * otherwise the closest one.
     * Returns {@code null} when no player is close enough or no intent is fresh.
     */
    public Player matchPlacer(Entity crystal, long now, double maxDistance, long matchWindowMs) {
        Player best = null;
        // Starting at maxDistance means a fallback player must be strictly closer than
        // maxDistance; players in the corners of the search box are excluded.
        double bestDist = maxDistance;
        Location cl = crystal.getLocation();
        for (var nearby : crystal.getNearbyEntities(maxDistance, maxDistance, maxDistance)) {
            if (!(nearby instanceof Player player)) continue;
            var place = pendingPlace.get(player.getUniqueId());
            // now, the recorded timestamp and matchWindowMs must share one clock. With a window of
            // 200, a record at 1000 is skipped when now is 1250.
            if (place == null || (now - place.timestamp()) > matchWindowMs) continue;
            Location pl = place.location();
            // A crystal sits on top of the clicked block, so same world, same X/Z and crystal Y
            // one above the click.
            boolean exactBlock = pl != null
                    && pl.getWorld() == cl.getWorld()
                    && pl.getBlockX() == cl.getBlockX()
                    && pl.getBlockZ() == cl.getBlockZ()
                    && (pl.getBlockY() + 1) == cl.getBlockY();
            // The first exact match wins at once, whatever its distance or how many other players
            // clicked the same block.
            if (exactBlock) return player;
            // Distance is from the player's current position, not from the click.
            double dist = player.getLocation().distance(cl);
            if (dist < bestDist) {
                bestDist = dist;
                best = player;
            }
        }
        return best;
    }

    public void clear(UUID playerId) {
        pendingPlace.remove(playerId);
    }
}
