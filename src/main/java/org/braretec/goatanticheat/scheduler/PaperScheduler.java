package org.braretec.goatanticheat.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * {@link GoatScheduler} backed by the plain, plugin-global Bukkit scheduler
 * ({@code Bukkit.getScheduler()}).
 */
final class PaperScheduler implements GoatScheduler {

    @Override
    public void runEntityTask(Plugin plugin, Entity entity, Runnable task, Runnable retired, long delayTicks) {
        Runnable wrapped = () -> {
            // Regular Paper has no "retired" concept, so check for a player
            // that went offline ourselves (a dead player stays online).
            if (entity instanceof Player && !((Player) entity).isOnline()) {
                if (retired != null) retired.run();
                return;
            }
            task.run();
        };
        if (delayTicks <= 0) {
            Bukkit.getScheduler().runTask(plugin, wrapped);
        } else {
            Bukkit.getScheduler().runTaskLater(plugin, wrapped, delayTicks);
        }
    }

    @Override
    public void runGlobalTask(Plugin plugin, Runnable task, long delayTicks) {
        if (delayTicks <= 0) {
            Bukkit.getScheduler().runTask(plugin, task);
        } else {
            Bukkit.getScheduler().runTaskLater(plugin, task, delayTicks);
        }
    }

    @Override
    public GoatScheduledTask runEntityTaskRepeating(Plugin plugin, Entity entity, Runnable task, Runnable retired,
                                                   long initialDelayTicks, long periodTicks) {
        // The lambda needs its own BukkitTask, which exists only after runTaskTimer returns, so it
        // reads the task through this array.
        BukkitTask[] holder = new BukkitTask[1];
        Runnable wrapped = () -> {
            // Same guard as runEntityTask(): if the player is gone, run
            // retired and cancel our own task.
            if (entity instanceof Player && !((Player) entity).isOnline()) {
                if (retired != null) retired.run();
                if (holder[0] != null) holder[0].cancel();
                return;
            }
            task.run();
        };
        holder[0] = Bukkit.getScheduler().runTaskTimer(plugin, wrapped,
                Math.max(0L, initialDelayTicks), Math.max(1L, periodTicks));
        // Cancelling through this handle does not run retired.
        return holder[0]::cancel;
    }
}
