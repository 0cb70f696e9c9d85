package org.braretec.goatanticheat.protection;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.braretec.goatanticheat.config.ConfigManager;
import org.braretec.goatanticheat.core.GoatAntiCheat;
import org.braretec.goatanticheat.scheduler.GoatScheduledTask;
import org.braretec.goatanticheat.scheduler.GoatSchedulerProvider;

/**
 * Hides players, dropped items, experience orbs and mobs that are at or below
 * hide_below_y from viewers who are above surface_y, so a player on the
 * surface can't see what is going on deep underground.
 *
 * Off by default. Only entities within "range" of the viewer are scanned,
 * once every update_interval_ticks.
 */
public class DeepEntityGuard implements Listener {

    /** Per-player repeating visibility task. */
    private final Map<UUID, GoatScheduledTask> tasks = new ConcurrentHashMap<>();
    /**
     * Maps each viewer's UUID to the UUIDs of entities currently hidden from that viewer. An
     * update uses it to skip re-hiding and to know what to show again.
     */
    private final Map<UUID, Set<UUID>> hiddenFrom = new ConcurrentHashMap<>();

    /** Non-mob entity types that get hidden; mobs are covered in isGuardedType. */
    private static final Set<EntityType> GUARDED_TYPES = EnumSet.of(
            EntityType.PLAYER,
            EntityType.ITEM,
            EntityType.EXPERIENCE_ORB
    );

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        startGuarding(event.getPlayer());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        stopGuarding(event.getPlayer().getUniqueId());
    }

    public void startGuarding(Player player) {
        // Only players who join while the guard is enabled get a task. The interval is read once
        // here, so changing it affects only later joins.
        if (!isEnabled()) return;
        UUID id = player.getUniqueId();
        long intervalTicks = getUpdateIntervalTicks();
        final GoatScheduledTask task = GoatSchedulerProvider.get().runEntityTaskRepeating(
                GoatAntiCheat.getInstance(), player, () -> updateVisibility(player),
                // retired: the player is gone, so just drop the task entry.
                () -> tasks.remove(id),
                intervalTicks, intervalTicks);
        tasks.put(id, task);
    }

    public void stopGuarding(UUID playerId) {
        GoatScheduledTask task = tasks.remove(playerId);
        if (task != null) task.cancel();
        hiddenFrom.remove(playerId);
    }

    private void updateVisibility(Player viewer) {
        if (!viewer.isOnline()) return;

        // At or below surface_y the viewer is underground too, and with the guard disabled
        // nothing is hidden: reveal everything previously hidden from them and stop there.
        double surfaceY = getSurfaceThresholdY();
        double hideY = getHideBelowY();
        double range = getRange();
        // Created on a viewer's first update and removed in stopGuarding.
        Set<UUID> currentlyHidden = hiddenFrom.computeIfAbsent(viewer.getUniqueId(), k -> new CopyOnWriteArraySet<>());
        if (!isEnabled() || viewer.getLocation().getY() <= surfaceY) {
            for (UUID hiddenId : new HashSet<>(currentlyHidden)) {
                // Null when the entity is not loaded. Such an entity stays in the set so it is
                // shown once it is loaded again.
                Entity entity = Bukkit.getEntity(hiddenId);
                if (entity == null) continue;
                viewer.showEntity(GoatAntiCheat.getInstance(), entity);
                currentlyHidden.remove(hiddenId);
            }
            return;
        }

        Set<UUID> shouldBeHidden = new HashSet<>();
        // The box reaches range blocks along each axis. With the defaults, a viewer at Y 50
        // reaches down to Y -14, so entities at or below 0 are caught. At Y 110, nothing at or
        // below 0 is in reach.
        for (Entity entity : viewer.getNearbyEntities(range, range, range)) {
            if (!isGuardedType(entity)) continue;
            if (entity.getLocation().getY() <= hideY) {
                shouldBeHidden.add(entity.getUniqueId());
                // Entities hidden by an earlier update are not hidden again.
                if (!currentlyHidden.contains(entity.getUniqueId())) {
                    viewer.hideEntity(GoatAntiCheat.getInstance(), entity);
                }
            }
        }
        // Un-hide anything that previously matched but no longer does (left
        // range/moved above the threshold) so a forgotten hidden entity can't
        // linger invisible indefinitely.
        for (UUID hiddenId : new HashSet<>(currentlyHidden)) {
            if (shouldBeHidden.contains(hiddenId)) continue;
            Entity entity = Bukkit.getEntity(hiddenId);
            if (entity != null) viewer.showEntity(GoatAntiCheat.getInstance(), entity);
            else shouldBeHidden.add(hiddenId);
        }
        // The set is rebuilt on each run to hold what this update hid plus hidden entities
        // that are not loaded.
        currentlyHidden.clear();
        currentlyHidden.addAll(shouldBeHidden);
    }

    private boolean isGuardedType(Entity entity) {
        if (GUARDED_TYPES.contains(entity.getType())) return true;
        // Any mob is guarded as well.
        return entity instanceof Mob;
    }

    private boolean isEnabled() {
        return ConfigManager.getInstance().getConfig().getBoolean("protection.deep_entity_guard.enabled", false);
    }

    private double getSurfaceThresholdY() {
        return ConfigManager.getInstance().getConfig().getDouble("protection.deep_entity_guard.surface_y", 40.0);
    }

    private double getHideBelowY() {
        return ConfigManager.getInstance().getConfig().getDouble("protection.deep_entity_guard.hide_below_y", 0.0);
    }

    private double getRange() {
        return ConfigManager.getInstance().getConfig().getDouble("protection.deep_entity_guard.range", 64.0);
    }

    private long getUpdateIntervalTicks() {
        return ConfigManager.getInstance().getConfig().getLong("protection.deep_entity_guard.update_interval_ticks", 10L);
    }
}
