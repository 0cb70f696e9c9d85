// Stand-in server for the Paper host: the Bukkit scheduler (org.bukkit.scheduler.BukkitScheduler) over the tick queue.
package standin.server;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class BukkitSchedulerImpl implements BukkitScheduler {

    private final Tasks tasks;

    BukkitSchedulerImpl(Tasks tasks) {
        this.tasks = tasks;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskLater(plugin, task, 0L);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return tasks.schedule(new Tasks.BukkitTaskImpl(tasks, plugin, task, 0L), delay);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // Any period below one repeats every tick in this stub; CraftBukkit turns zero into one
        // tick but runs a negative period only once.
        return tasks.schedule(new Tasks.BukkitTaskImpl(tasks, plugin, task, Math.max(1L, period)), delay);
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        tasks.cancelAll(plugin);
    }
}
