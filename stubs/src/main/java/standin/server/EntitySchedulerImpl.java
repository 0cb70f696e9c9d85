// Stand-in server for the Paper host: Paper's per-entity scheduler; pending tasks run their `retired` callback once the entity is removed.
package standin.server;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/**
 * What {@code Entity.getScheduler()} returns: one per entity. Tasks run on the tick like the other
 * schedulers; {@link #retire()} (called by the server when the entity is removed) runs the
 * {@code retired} callback of each task still pending, and later calls return null.
 */
public final class EntitySchedulerImpl implements EntityScheduler {

    private final Entity entity;
    private final List<Tasks.ScheduledTaskImpl> live = new ArrayList<>();
    private volatile boolean retired;

    public EntitySchedulerImpl(Entity entity) {
        this.entity = entity;
    }

    public boolean isRetired() {
        return retired;
    }

    @Override
    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
        return runDelayed(plugin, task, retired, 1L);
    }

    @Override
    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delayTicks) {
        return add(plugin, task, retired, delayTicks, 0L);
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired,
                                       long initialDelayTicks, long periodTicks) {
        return add(plugin, task, retired, initialDelayTicks, Math.max(1L, periodTicks));
    }

    private synchronized ScheduledTask add(Plugin plugin, Consumer<ScheduledTask> task, Runnable retiredCb,
                                           long delay, long period) {
        if (retired) return null;
        Tasks tasks = ServerImpl.get().tasks();
        live.removeIf(t -> t.cancelled);
        Tasks.ScheduledTaskImpl t = new Tasks.ScheduledTaskImpl(tasks, plugin, task, period, this, retiredCb);
        live.add(t);
        return tasks.schedule(t, delay);
    }

    /** The entity is gone: every pending task runs its retired callback instead, once. */
    public void retire() {
        List<Tasks.ScheduledTaskImpl> pending;
        synchronized (this) {
            if (retired) return;
            retired = true;
            pending = new ArrayList<>(live);
            live.clear();
        }
        for (Tasks.ScheduledTaskImpl t : pending) {
            try {
                t.retire();
            } catch (Throwable e) {
                org.bukkit.Bukkit.getLogger().log(java.util.logging.Level.WARNING,
                        "Retired callback of an entity task threw", e);
            }
        }
    }
}
