package org.braretec.goatanticheat.scheduler;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/**
 * {@link GoatScheduler} for Folia: entity work goes to the entity's own scheduler
 * ({@code Entity.getScheduler()}), which runs it on the region that owns the entity and calls
 * {@code retired} itself once the entity is removed; everything else goes to the global region
 * scheduler. Folia rejects delays below 1 tick, so delays are clamped to at least 1.
 */
final class FoliaScheduler implements GoatScheduler {

    @Override
    public void runEntityTask(Plugin plugin, Entity entity, Runnable task, Runnable retired, long delayTicks) {
        ScheduledTask scheduled = delayTicks <= 0
                ? entity.getScheduler().run(plugin, t -> task.run(), retired)
                : entity.getScheduler().runDelayed(plugin, t -> task.run(), retired, Math.max(1L, delayTicks));
        // null: the entity was already retired, so neither callback will ever run; run retired
        // here so the caller still gets to clean up.
        if (scheduled == null && retired != null) retired.run();
    }

    @Override
    public void runGlobalTask(Plugin plugin, Runnable task, long delayTicks) {
        if (delayTicks <= 0) {
            Bukkit.getGlobalRegionScheduler().run(plugin, t -> task.run());
        } else {
            Bukkit.getGlobalRegionScheduler().runDelayed(plugin, t -> task.run(), Math.max(1L, delayTicks));
        }
    }

    @Override
    public GoatScheduledTask runEntityTaskRepeating(Plugin plugin, Entity entity, Runnable task, Runnable retired,
                                                   long initialDelayTicks, long periodTicks) {
        ScheduledTask scheduled = entity.getScheduler().runAtFixedRate(plugin, t -> task.run(), retired,
                Math.max(1L, initialDelayTicks), Math.max(1L, periodTicks));
        // null: the entity is already retired; run retired as promised, and return null
        // (callers such as MovementPhysics.IdleAirWatcher handle it).
        if (scheduled == null) {
            if (retired != null) retired.run();
            return null;
        }
        // Cancelling through this handle does not run retired.
        return scheduled::cancel;
    }
}
