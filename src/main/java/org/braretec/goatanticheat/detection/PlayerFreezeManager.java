/*
 * Holds a player at a stored location for a set time with a per-tick task that teleports them back
 * and zeroes their velocity. Three maps keyed by UUID hold the task, the location and the
 * deadline. freeze cancels any earlier freeze first, and the maps are cleared when the deadline
 * passes, the player goes offline, the stored location is missing, or cancel is called.
 */
package org.braretec.goatanticheat.detection;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;
import org.braretec.goatanticheat.core.GoatAntiCheat;
import org.braretec.goatanticheat.scheduler.GoatScheduledTask;
import org.braretec.goatanticheat.scheduler.GoatSchedulerProvider;

public class PlayerFreezeManager {

    private static final PlayerFreezeManager INSTANCE = new PlayerFreezeManager();
    public static PlayerFreezeManager getInstance() { return INSTANCE; }

    private final Map<UUID, GoatScheduledTask> activeFreezes = new ConcurrentHashMap<>();
    private final Map<UUID, Location> freezeLocation = new ConcurrentHashMap<>();
    private final Map<UUID, Long> freezeExpiresAtMs = new ConcurrentHashMap<>();

    public void freeze(Player player, long durationMs) {
        try {
            UUID id = player.getUniqueId();
            // Starting a new freeze replaces the old location and deadline; without this the
            // earlier task would keep running alongside the new one.
            cancel(id);

            // Location and deadline are stored before the task starts because tick reads both on
            // its first run.
            freezeLocation.put(id, player.getLocation().clone());
            freezeExpiresAtMs.put(id, System.currentTimeMillis() + durationMs);

            GoatScheduledTask task = GoatSchedulerProvider.get().runEntityTaskRepeating(
                    GoatAntiCheat.getInstance(), player,
                    () -> tick(player, id),
                    () -> cleanup(id),
                    1L, 1L
            );

            activeFreezes.put(id, task);
        } catch (Exception e) {
            GoatAntiCheat.getInstance().getLogger().warning(
                    "[GoatAC] PlayerFreezeManager.freeze() failed for " + player.getName() + ": " + e);
        }
    }

    private void tick(Player player, UUID id) {
        Long expiresAt = freezeExpiresAtMs.get(id);
        // Uses wall-clock time, so a 3000 ms freeze ends on the first tick after 3000 ms, however
        // many ticks that took.
        if (expiresAt == null || System.currentTimeMillis() > expiresAt || !player.isOnline()) {
            cancel(id);
            return;
        }

        Location loc = freezeLocation.get(id);
        if (loc == null) {
            cancel(id);
            return;
        }

        // Pin the player to the stored location every tick while frozen.
        player.teleportAsync(loc);
        // Velocity is cleared as well, so no momentum carries into the next tick.
        player.setVelocity(new Vector(0, 0, 0));
    }

    /**
     * Passed to the scheduler as the task's second runnable; it only clears the maps and does not
     * cancel the task.
     */
    private void cleanup(UUID id) {
        activeFreezes.remove(id);
        freezeLocation.remove(id);
        freezeExpiresAtMs.remove(id);
    }

    /**
     * For an id with no freeze there is no task to cancel and the maps are left unchanged.
     */
    public void cancel(UUID id) {
        GoatScheduledTask task = activeFreezes.remove(id);

        if (task != null) {
            task.cancel();
        }

        freezeLocation.remove(id);
        freezeExpiresAtMs.remove(id);
    }
}
