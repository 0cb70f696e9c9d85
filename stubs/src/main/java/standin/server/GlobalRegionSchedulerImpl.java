// Stand-in server for the Paper host: Paper's global region scheduler over the tick queue (one region: the server thread).
package standin.server;

import java.util.function.Consumer;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import org.bukkit.plugin.Plugin;

public final class GlobalRegionSchedulerImpl implements GlobalRegionScheduler {

    private final Tasks tasks;

    GlobalRegionSchedulerImpl(Tasks tasks) {
        this.tasks = tasks;
    }

    @Override
    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task) {
        return runDelayed(plugin, task, 1L);
    }

    @Override
    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks) {
        return tasks.schedule(new Tasks.ScheduledTaskImpl(tasks, plugin, task, 0L, null, null), delayTicks);
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks,
                                       long periodTicks) {
        // Periods below 1 become 1 and delays go unchecked here; Paper throws
        // IllegalArgumentException for either below 1.
        return tasks.schedule(new Tasks.ScheduledTaskImpl(tasks, plugin, task, Math.max(1L, periodTicks), null, null),
                initialDelayTicks);
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        tasks.cancelAll(plugin);
    }
}
